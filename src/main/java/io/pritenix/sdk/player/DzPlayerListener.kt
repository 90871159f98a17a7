package io.pritenix.sdk.player

/** Player callbacks a DzPlayer hands to its adapter; [trackIndex] picks the track group reported. */
interface DzPlayerListener {
    val trackIndex: Int
    fun onIsLoadingChanged(isLoading: Boolean) {}
    fun onTracksChanged(tracks: List<TrackInfo>) {}
    fun onVolumeChange(volume: Int, isMuted: Boolean) {}
    fun onPlaybackStateChange(playerState: DzPlayerState) {}
    fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {}
    fun onPlaybackError(errorCode: Int, errorMessage: String?) {}
    fun onRepeatModeChanged(isLoop: Boolean) {}
    fun videoSizeChanged(height: Int, width: Int) {}
    fun onPlayerSizeChange(playerHeight: Int, playerWidth: Int) {}
    fun onPlaybackParametersChanged(rate: Float) {}
    fun onMediaRequested() {}
    fun onTimelineChange(mediaChanged: Boolean) {}
    fun onSeek(oldPosition: Long, newPosition: Long) {}
}

/** One track; bitrate in kbps. */
data class TrackInfo(val bitrate: Int, val height: Int, val width: Int)
