/*
 * Translates Media3 Player.Listener callbacks into calls on a DzPlayerListener;
 * ExoPlayerImpl.addListener creates and registers one wrapper per listener. Each callback first
 * runs the default implementation and then forwards. Some callbacks convert units, turning volume
 * into a 0–100 percent and dividing track bitrates by 1024. Others filter, reporting position
 * jumps only for seeks and tracks only when a usable bitrate exists. The wrapper keeps no state
 * beyond the target listener.
 */
package io.pritenix.sdk.media3

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import io.pritenix.sdk.player.DzPlayerListener
import io.pritenix.sdk.player.TrackInfo
import io.pritenix.sdk.player.wrapperStateFrom

class ExoPlayerListener(private val playerListener: DzPlayerListener) :
    Player.Listener {

    /**
     * Volume from 0.0 to 1.0 becomes a truncated percent, so 0.756 reports 75. Muted is true only
     * at exactly 0.
     */
    override fun onVolumeChanged(volume: Float) {
        super.onVolumeChanged(volume)
        playerListener.onVolumeChange((volume * 100).toInt(), volume == 0f)
    }

    /**
     * Converts the integer playback state through wrapperStateFrom before forwarding it.
     */
    override fun onPlaybackStateChanged(state: Int) {
        super.onPlaybackStateChanged(state)
        playerListener.onPlaybackStateChange(wrapperStateFrom(state))
    }

    /**
     * Reports true only when the current source updated its timeline, and false for every other
     * reason.
     */
    override fun onTimelineChanged(timeline: Timeline, reason: Int) {
        super.onTimelineChanged(timeline, reason)
        playerListener.onTimelineChange(reason == Player.TIMELINE_CHANGE_REASON_SOURCE_UPDATE)
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        super.onPlayWhenReadyChanged(playWhenReady, reason)
        playerListener.onPlayWhenReadyChanged(playWhenReady, reason)
    }

    override fun onTracksChanged(tracks: Tracks) {
        super.onTracksChanged(tracks)
        // Uses the listener's trackIndex as a position in tracks.groups. An index outside the list
        // returns without any callback.
        val activeTracks = tracks.groups.getOrNull(playerListener.trackIndex) ?: return
        val trackInfoList = mutableListOf<TrackInfo>()

        for (i in 0 until activeTracks.length) {
            val format = activeTracks.getTrackFormat(i)
            // Skips formats whose bitrate is not positive, which Media3 uses for unknown values.
            // The rest are divided by 1024 with integer division, so 2500000 becomes 2441.
            if (format.bitrate > 0) {
                trackInfoList.add(
                    TrackInfo(
                        bitrate = format.bitrate / 1024,
                        height = format.height,
                        width = format.width
                    )
                )
            }
        }

        // No callback happens when no format in the group had a positive bitrate, so an empty list
        // is never sent.
        if (trackInfoList.isNotEmpty()) {
            playerListener.onTracksChanged(trackInfoList)
        }
    }


    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
        super.onPlaybackParametersChanged(playbackParameters)
        playerListener.onPlaybackParametersChanged(playbackParameters.speed)
    }

    override fun onIsLoadingChanged(isLoading: Boolean) {
        super.onIsLoadingChanged(isLoading)
        playerListener.onIsLoadingChanged(isLoading)
    }

    /**
     * Every item transition counts as a new media request, whatever the reason.
     */
    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        super.onMediaItemTransition(mediaItem, reason)
        playerListener.onMediaRequested()
    }

    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int
    ) {
        super.onPositionDiscontinuity(oldPosition, newPosition, reason)
        // Only seeks are reported. Other jumps, such as automatic moves to the next item, are
        // ignored.
        if (reason == Player.DISCONTINUITY_REASON_SEEK) {
            playerListener.onSeek(oldPosition.positionMs, newPosition.positionMs)
        }
    }

    override fun onSurfaceSizeChanged(width: Int, height: Int) {
        super.onSurfaceSizeChanged(width, height)
        playerListener.onPlayerSizeChange(height, width)
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        super.onVideoSizeChanged(videoSize)
        playerListener.videoSizeChanged(videoSize.height, videoSize.width)
    }

    /**
     * Collapses the mode to a flag: true when repeating one item or all items, false when repeat
     * is off.
     */
    override fun onRepeatModeChanged(repeatMode: Int) {
        super.onRepeatModeChanged(repeatMode)
        playerListener.onRepeatModeChanged(
            repeatMode == Player.REPEAT_MODE_ONE || repeatMode == Player.REPEAT_MODE_ALL
        )
    }

    /**
     * Forwards Media3's numeric error code together with the message, which may be null.
     */
    override fun onPlayerError(error: PlaybackException) {
        super.onPlayerError(error)
        playerListener.onPlaybackError(error.errorCode, error.message)
    }
}
