/*
 * Holds a list of player annotations and the string constants for their type and placement values.
 * Each annotation combines a type, a vertical and horizontal placement, position and timestamp
 * values, and optional fields such as text, a drawable or a thumbnail URL.
 */
package com.telrorix.dicemessaging

data class SetPlayerAnnotationsInfo(
    val annotations: List<PlayerAnnotation>
) {
    /**
     * Defaults give a top-centred rectangle at position zero that is scrub-sticky and not
     * clickable; the nullable fields stay null unless set.
     */
    data class PlayerAnnotation(
        val type: String = AnnotationType.RECTANGLE,
        val verticalPosition: String = VerticalPosition.TOP,
        val horizontalPosition: String = HorizontalPosition.CENTER,
        val position: Long = 0,
        val liveTimestamp: Long = 0,
        val marginVerticalDp: Float = 0f,
        val showOnFullScreenOnly: Boolean = false,
        val scrubSticky: Boolean = true,
        val clickable: Boolean = false,
        val canDrawOutsideBounds: Boolean = false,
        val minWidthInDp: Float? = null,
        val name: String? = null,
        val thumbnailUrl: String? = null,
        val drawableResId: Int? = null,
        val drawableSizeInDp: Float? = null,
        val text: String? = null,
        val textSizeSp: Float? = null,
        val textColor: Int? = null
    )

    object AnnotationType {
        const val RECTANGLE = "RECTANGLE"
        const val DRAWABLE = "DRAWABLE"
        const val TEXT = "TEXT"
    }

    object VerticalPosition {
        const val TOP = "TOP"
        const val CENTER = "CENTER"
        const val BOTTOM = "BOTTOM"
    }

    /**
     * HorizontalPosition.CENTER and VerticalPosition.CENTER hold the same string, so the value
     * alone doesn't say which axis it belongs to.
     */
    object HorizontalPosition {
        const val START = "START"
        const val CENTER = "CENTER"
        const val END = "END"
    }
}
