/*
 * Converts a casting flag to a state string and back; matching ignores case, and null reads as not
 * casting.
 */
package com.telrorix.dicemessaging

object CastState {
    const val NOT_CASTING = "NOT_CASTING"
    const val CASTING = "CASTING"

    fun getState(isCasting: Boolean): String {
        return if (isCasting) CASTING else NOT_CASTING
    }
    fun isCasting(state: String?): Boolean = CASTING.equals(state, true)
}
