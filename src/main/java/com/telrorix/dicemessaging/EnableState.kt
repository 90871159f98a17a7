/*
 * Converts an enabled flag to a state string and back; matching ignores case, and null reads as
 * disabled.
 */
package com.telrorix.dicemessaging

object EnableState {
    const val DISABLED = "DISABLED"
    const val ENABLED = "ENABLED"

    fun getState(isEnabled: Boolean): String {
        return if (isEnabled) ENABLED else DISABLED
    }
    fun isEnabled(state: String?): Boolean = ENABLED.equals(state, true)
}
