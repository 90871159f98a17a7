/*
 * Converts a visibility flag to a lowercase state string and back, ignoring case; null reads as
 * invisible.
 */
package com.telrorix.dicemessaging

object VisibleState {
    const val INVISIBLE = "invisible"
    const val VISIBLE = "visible"

    fun getState(isVisible: Boolean): String {
        return if (isVisible) VISIBLE else INVISIBLE
    }
    fun isVisible(state: String?): Boolean = VISIBLE.equals(state, true)
}
