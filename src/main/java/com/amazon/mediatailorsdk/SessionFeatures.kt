package com.amazon.mediatailorsdk

/**
 * Represents session features configurations.
 */
class SessionFeatures private constructor(builder: Builder) {
    /**
     * A flag indicating overlay avails flag, indicating that there might be quartile event within an avail.
     */
    val overlayAvails = builder.overlayAvails

    /**
     * A flag indicating avail suppression flag, indicating that the MediaTailor might mutate the playback timeline.
     */
    val availSuppression = builder.availSuppression

    /**
     * A flag indicating ad signaling flag, indicating if avails are signaled via a separate timed metadata group or not.
     */
    val adSignaling = builder.adSignaling

    /**
     * A String representation of SessionReportingMode.
     */
    val reportingMode = builder.reportingMode

    /**
     * Builder class for [SessionFeatures].
     */
    class Builder {
        /**
         * Flags hold either "on" or null, never "off". A null flag is left out of the init
         * request's query parameters instead of being sent.
         */
        var overlayAvails: String? = null
            private set
        var availSuppression: String? = null
            private set
        var adSignaling: String? = null
            private set
        var reportingMode: String? = null
            private set

        /**
         * Sets the overlay avails flag.
         *
         * When enabled, indicates that there might be quartile events within an avail.
         *
         * @param value A boolean indicating whether overlay avails are enabled.
         * @return The [Builder] instance.
         */
        fun overlayAvails(value: Boolean) = apply {
            // Passing false after true clears the flag back to null, so the last call wins.
            overlayAvails = if (value) "on" else null
        }

        /**
         * Sets the avail suppression flag.
         *
         * When enabled, indicates that MediaTailor might mutate the playback timeline.
         *
         * @param value A boolean indicating whether avail suppression is enabled.
         * @return The [Builder] instance.
         */
        fun availSuppression(value: Boolean) = apply {
            availSuppression = if (value) "on" else null
        }

        /**
         * Sets the ad signaling flag.
         *
         * Indicates if avails are signaled via a separate timed metadata group or not.
         * The group will be used by the [SessionTracker] to signal the player.
         *
         * @param value A boolean indicating whether ad signaling is enabled.
         * @return The [Builder] instance.
         */
        fun adSignaling(value: Boolean) = apply {
            adSignaling = if (value) "on" else null
        }

        /**
         * Sets the reporting mode for the session.
         *
         * @param value The [SessionReportingMode].
         * @return The [Builder] instance.
         */
        fun reportingMode(value: SessionReportingMode) = apply {
            // Stores the enum's wire string, for example "server" for SERVER, so it can be sent
            // directly as a query value.
            reportingMode = value.modeString
        }

        /**
         * Builds the [SessionFeatures] instance.
         *
         * @return The [SessionFeatures] instance.
         */
        fun build() = SessionFeatures(this)
    }
}
