/*
 * Exposes a Media3 ExoPlayer through the DzPlayer interface and reads each value from the wrapped
 * player on every access instead of caching it. Several getters catch exceptions and return fixed
 * fallbacks instead of throwing: 1.0 for speed, 0 for positions and durations, and -1.0 for the
 * window start. Events flow the other way. addListener wraps a DzPlayerListener in an
 * ExoPlayerListener and registers it on the player, and remove or onClear unregisters it. That one
 * stored wrapper is the only state these methods share.
 */
package io.pritenix.sdk.media3

import androidx.media3.common.Timeline
import androidx.media3.exoplayer.ExoPlayer
import io.pritenix.sdk.model.Media
import io.pritenix.sdk.player.DzPlayer
import io.pritenix.sdk.player.DzPlayerListener
import io.pritenix.sdk.utils.dividedBy

class ExoPlayerImpl(private val exoPlayer: ExoPlayer) : DzPlayer {
    /**
     * The wrapper registered on exoPlayer, or null before addListener and after remove.
     */
    private var listener: ExoPlayerListener? = null

    /**
     * Wraps the given listener so that ExoPlayer callbacks reach it as DzPlayerListener calls.
     */
    override fun addListener(listener: DzPlayerListener) {
        this.listener = ExoPlayerListener(listener)
        this.listener?.let { exoPlayer.addListener(it) }
    }

    override fun remove() {
        listener?.let { exoPlayer.removeListener(it) }
        listener = null
    }

    override val playWhenReady: Boolean
        get() = exoPlayer.playWhenReady

    /**
     * Playback speed multiplier, where 1.0 is normal speed.
     */
    override val speed: Float
        get() = try {
            exoPlayer.playbackParameters.speed
        } catch (e: Exception) {
            1.0f // Default speed on failure
        }

    override val isPlaying: Boolean
        get() = exoPlayer.isPlaying

    override val isLive: Boolean?
        get() = exoPlayer.isCurrentMediaItemLive

    override val currentPosition: Long
        get() {
            return try {
                exoPlayer.currentPosition
            } catch (e: Exception) {
                0L // Default value on failure
            }
        }

    override val contentDuration: Long
        get() {
            return try {
                exoPlayer.contentDuration
            } catch (e: Exception) {
                0L // Default value on failure
            }
        }
    
    /**
     * Scaled by the same 1024 divisor that ExoPlayerListener applies to track bitrates, so both
     * kinds of reported value line up.
     */
    override val bitrate: Int
        get() = exoPlayer.videoFormat?.bitrate.dividedBy(1024)
    
    /**
     * For a live window, adds the window's start time to the position inside it. A start of
     * 1000000 with position 5000 gives 1005000.0. A non-live item or an empty timeline returns
     * just the position.
     */
    override val currentWindowStart: Double
        get() {
            return try {
                val timeLine = exoPlayer.currentTimeline
                if (timeLine.isEmpty) {
                    return exoPlayer.currentPosition.toDouble()
                } else {
                    val window = Timeline.Window()
                    // Fills window with the current item's data, which is needed to tell whether
                    // it is live and where it starts.
                    exoPlayer.currentTimeline.getWindow(exoPlayer.currentMediaItemIndex, window)
                    val isLive = window.isLive()
                    if (isLive) {
                        window.windowStartTimeMs + exoPlayer.currentPosition
                    } else {
                        exoPlayer.currentPosition
                    }.toDouble()
                }
            } catch (e: Exception) {
                // Return -1.0 to indicate an error
                -1.0
            }
        }

    override val duration: Long
        get() {
            return try {
                exoPlayer.duration
            } catch (e: Exception) {
                0L // Default value on failure
            }
        }
    
    override val trackIndex: Int
        get() = this.exoPlayer.currentMediaItemIndex

    override val sdkVersion: String
        get() = "0.0.7"

    /** In percent, as ExoPlayerListener reports volume changes. */
    override val volume: Int
        get() = (exoPlayer.volume * 100).toInt()

    /**
     * Reflects the device's mute state, not the player's volume, so setting the volume to 0 does
     * not make this true.
     */
    override val isMuted: Boolean
        get() = exoPlayer.isDeviceMuted

    override val defaultMuted: Boolean
        get() = false

    override val audioBitrate: Int
        get() = exoPlayer.audioFormat?.bitrate.dividedBy(1024)

    /**
     * Unregisters the wrapper but, unlike remove, keeps the reference in listener.
     */
    override fun onClear() {
        listener?.let { exoPlayer.removeListener(it) }
    }

    /**
     * Media buffered ahead of the playback position, in milliseconds.
     */
    override val bufferDuration: Long
        get() = exoPlayer.totalBufferedDuration

    override val name: String
        get() = "Media3 ExoPlayer"

    /**
     * Null when no item is current. Any field missing from the item's metadata or local
     * configuration stays null, and the caption language is taken from only the first subtitle
     * configuration.
     */
    override val currentMediaItem: Media?
        get() {
            // Retrieve the currently playing media item or null if none
            return exoPlayer.currentMediaItem?.let { mediaItem ->
                // Extract data from the MediaItem and construct an instance of the Media class
                Media(
                    title = mediaItem.mediaMetadata.title?.toString(), // Set media title
                    secondaryTitle = mediaItem.mediaMetadata.subtitle?.toString(), // Set media subtitle
                    url = mediaItem.localConfiguration?.uri?.toString(), // Set media URL
                    closeCaptionLang = mediaItem.localConfiguration?.subtitleConfigurations?.firstOrNull()?.language, // Set media language
                    mimeType = mediaItem.localConfiguration?.mimeType, // Set media format
                    assetId = mediaItem.mediaId // Set media ID
                )
            }
        }

}
