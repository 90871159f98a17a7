package io.pritenix.sdk.model

/** One metric of an event; [Type.value] is its key on the wire. */
data class FluxData(
    val type: Type,
    val data: Any,
) {
    enum class Type {
        BITRATE, BUFFER_DURATION_ADS_MS, BUFFER_DURATION_CONTENT_MS, BUFFER_DURATION_MS, BUFFER_LENGTH_MS,
        CONTENT_SESSION_START_TS_MS, CURRENT_SUBTITLES, ENGAGEMENT_DURATION, EVENT_COUNT,
        NUMBER_OF_ADS_BREAK_PLAYED, NUMBER_OF_ADS_PLAYED, NUMBER_OF_ERRORS, NUMBER_OF_ERRORS_AD,
        NUMBER_OF_ERRORS_CONTENT, NUMBER_OF_VIDEOS_PLAYED, NUM_REQUESTS_CONTENT, PAUSE_DURATION_ADS_MS,
        PAUSE_DURATION_CONTENT_MS, PAUSE_DURATION_MS, PLAYBACK_DURATION, PLAYBACK_DURATION_ADS,
        PLAYBACK_DURATION_CONTENT_MS, PLAYBACK_RATE, PLAYER_STATE, PLAY_HEAD_POSITION,
        RENDITION_AUDIO_BITRATE_KBPS, RENDITION_HEIGHT, RENDITION_NAME, RENDITION_VIDEO_BITRATE_KBPS,
        RENDITION_WIDTH, STALL_COUNT_ADS, STALL_COUNT_CONTENT, STALL_DURATION_ADS_MS,
        STALL_DURATION_CONTENT_MS, STALL_DURATION_MS, TIME_SINCE_AD_BREAK_START, TIME_SINCE_AD_PAUSED,
        TIME_SINCE_AD_STARTED, TIME_SINCE_BUFFER_START, TIME_SINCE_BUFFER_START_MS,
        TIME_SINCE_LAST_BUFFER_START_CONTENT_MS, TIME_SINCE_LAST_HEARTBEAT, TIME_SINCE_LAST_MILESTONE,
        TIME_SINCE_LAST_RENDITION_CHANGE, TIME_SINCE_LAST_STALL_START_CONTENT_MS, TIME_SINCE_PAUSED,
        TIME_SINCE_REQUESTED, TIME_SINCE_SEEK_START, TIME_SINCE_STALL_START, TIME_SINCE_STARTED, VOLUME_LEVEL;

        val value: String get() = name.lowercase()
    }
}

/**
 * Times since an event and accumulated durations: zero means "not happened yet" for them, so a zero
 * is not stored.
 */
val ignoreIfZero: List<FluxData.Type> =
    FluxData.Type.entries.filter { it.name.startsWith("TIME_SINCE") || "DURATION" in it.name }

/** Per-adapter state flags and counters kept in a PreferenceStore. */
data class Preference(val type: Type, val data: Any) {
    enum class Type {
        AdPosUpdateTime, ContentPlayed, ContentRequested, CurrentState, HeartbeatCount, IsAdLoaded,
        IsAdPaused, IsAdStarted, IsCtPaused, IsCtStarted, IsMuted, IsPlayingAd, IsStalling,
        LastContentUpdateDuration, LastDurUpdateTime, LastUpdateDuration, NextHeartBeatTime, PlayHead,
        TotalAdBreakTime, TotalAdPlaybackTime
    }
}

infix fun Preference.Type.to(data: Any): Preference = Preference(this, data)

enum class VideoType { AD, CONTENT }

/** A reason to hold events back; soft flags are released again after a timeout. */
enum class PendingFlag(private val soft: Boolean) {
    CONFIG(false);

    fun isSoftFlag(): Boolean = soft
}

/** The media item a player reports. */
data class Media(
    val title: String? = null,
    val secondaryTitle: String? = null,
    val url: String? = null,
    val closeCaptionLang: String? = null,
    val mimeType: String? = null,
    val assetId: String? = null,
)
