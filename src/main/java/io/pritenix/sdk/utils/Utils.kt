package io.pritenix.sdk.utils

/** Copy without the null values, as the wire format carries none. */
@Suppress("UNCHECKED_CAST")
fun Map<String, Any?>.nonNull(): HashMap<String, Any> = HashMap(filterValues { it != null } as Map<String, Any>)

/** Player playback events handed on to playback listeners (e.g. an ad SDK session). */
enum class DzPlaybackEvent { PLAYING, RESUME, PAUSE, END }

/** Listener of an adapter's playhead updates and ad playback events. */
interface AdapterCallbackListener {
    fun onPlaybackUpdate(playHeadMs: Long, livePlayHeadMs: Double?) {}
    fun onAdPlaybackEvents(event: DzPlaybackEvent) {}
}

/** Start of the engagement, shared by every adapter; null until init. */
object DurationsManager {
    var engagementDuration: Long? = null
        private set

    fun setEngagementDuration(start: Long) {
        engagementDuration = start
    }
}
