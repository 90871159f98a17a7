/*
 * Converts a live flag to a stream type string and back; null reads as VOD.
 */
package com.telrorix.dicemessaging

object StreamType {
    const val LIVE = "live"
    const val VOD = "vod"

    fun getType(isLive: Boolean): String {
        return if (isLive) LIVE else VOD
    }
    fun isLive(type: String?): Boolean = LIVE.equals(type, true)
}
