/*
 * Bridges a DzPlayer to the DzAdapter base. An anonymous DzPlayerListener, registered in init,
 * turns player callbacks into state-machine transitions, flux data and metadata, and chooses the
 * ad or content path from isPlayingAd at each callback. When playback starts with no live session,
 * REQUESTED and BUFFERING are emitted before PLAYING, and media metadata is then refreshed from
 * the current item. Most property overrides read the player inside try/catch and fall back to 0,
 * false, -1.0 or "Unknown" when it throws. onDestroy tears down the base before removing the
 * player.
 */
package io.pritenix.sdk.player

import io.pritenix.sdk.BaseContext
import io.pritenix.sdk.DzAdapter
import io.pritenix.sdk.data.memory.to
import io.pritenix.sdk.model.Event
import io.pritenix.sdk.model.FluxData
import io.pritenix.sdk.model.Media
import io.pritenix.sdk.model.MetaData
import io.pritenix.sdk.model.toEvent
import io.pritenix.sdk.stateMachine.timeSync.model.State
import io.pritenix.sdk.utils.validateDuration

class PlayerAdapter(
    private val player: DzPlayer,
    baseContext: BaseContext
) : DzAdapter(baseContext) {

    /**
     * Receives every player callback for this adapter; playerState records the last state given to
     * onPlaybackStateChange.
     */
    private val listener = object : DzPlayerListener {
        var playerState: DzPlayerState = DzPlayerState.Idle

        override fun onIsLoadingChanged(isLoading: Boolean) {
            super.onIsLoadingChanged(isLoading)
        }

        override fun onTracksChanged(tracks: List<TrackInfo>) {
            super.onTracksChanged(tracks)
        }

        override fun onVolumeChange(volume: Int, isMuted: Boolean) {
            // The volume is widened to Long for the base handler, and the mute flag is not
            // forwarded here.
            onVolumeChanged(volume.toLong())
        }

        override fun onPlaybackStateChange(playerState: DzPlayerState) {
            // Flux PLAYER_STATE is written before the ad check, so it updates even during ads,
            // while content transitions below are skipped while an ad plays.
            this@PlayerAdapter.setStateInFluxData(playerState)
            if (this@PlayerAdapter.isPlayingAd) {
                return
            }

            when (playerState) {
                DzPlayerState.Idle -> setState(State.Content.IDLE)
                // Ready splits on playWhenReady. For example, a first Ready with playWhenReady
                // true and no live session emits REQUESTED, BUFFERING, then PLAYING; with
                // playWhenReady false it emits IDLE.
                DzPlayerState.Ready ->
                    when (player.playWhenReady) {
                        true -> {
                            if (!isSessionAlive) {
                                setState(State.Content.REQUESTED)
                                setState(State.Content.BUFFERING)
                            }
                            setState(State.Content.PLAYING)
                            updateMetadataWithMedia()
                        }
                        false -> setState(State.Content.IDLE)
                    }
                DzPlayerState.Ended -> setState(State.Content.COMPLETED)
                DzPlayerState.Buffering -> setState(State.Content.BUFFERING)
            }

            // Stored only after the transitions, and only on the content path, because the ad
            // branch returns early.
            this.playerState = playerState
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            // Starting emits PLAYING for ads or content, preceded by REQUESTED and BUFFERING when
            // no session is alive; stopping emits the matching PAUSED state.
            if (playWhenReady) {
                when (isSessionAlive) {
                    false -> {
                        setState(State.Content.REQUESTED)
                        setState(State.Content.BUFFERING)
                    }
                    true -> {}
                }
                setState(if (this@PlayerAdapter.isPlayingAd) State.Ad.PLAYING else State.Content.PLAYING)
                updateMetadataWithMedia()
            } else {
                setState(if (this@PlayerAdapter.isPlayingAd) State.Ad.PAUSED else State.Content.PAUSED)
            }

            // This overwrites the PLAYER_STATE flux value after the transition, using only
            // "playing" or "paused".
            setFluxData(to(FluxData.Type.PLAYER_STATE, if (playWhenReady) "playing" else "paused"))
        }

        override fun onPlaybackError(errorCode: Int, errorMessage: String?) {
            // The error code is always put in the metadata map; the message is added only when it
            // is non-null. The flag passed to State.error is true when no ad is playing.
            setState(State.error(!this@PlayerAdapter.isPlayingAd), HashMap<String, Any>().apply {
                put(MetaData.Type.ERROR_CODE.value, errorCode)
                errorMessage?.let { put(MetaData.Type.ERROR_MSG.value, it) }
            })
        }

        override fun onRepeatModeChanged(isLoop: Boolean) {
            setMetaData(to(MetaData.Type.LOOP, isLoop))
        }

        override fun videoSizeChanged(height: Int, width: Int) {
            // Passes width before height, the reverse of this callback's parameter order.
            this@PlayerAdapter.onTrackChange(width, height, bitrate)
        }

        override fun onPlayerSizeChange(playerHeight: Int, playerWidth: Int) {
            super.onPlayerSizeChange(playerHeight, playerWidth)
            // Parameters arrive height first, as setPlayerDimensions takes them.
            setPlayerDimensions(playerHeight, playerWidth)
        }

        override fun onPlaybackParametersChanged(rate: Float) {
            // One rate value is recorded twice: as the current flux playback rate and as the
            // default-rate metadata.
            setFluxData(to(FluxData.Type.PLAYBACK_RATE, rate))
            setMetaData(to(MetaData.Type.PLAYBACK_RATE_DEFAULT, rate))
        }

        override fun onMediaRequested() {
            super.onMediaRequested()
            // Metadata is refreshed first. REQUESTED is emitted only when playWhenReady holds;
            // BUFFERING and PLAYING follow only if playback is also already running.
            updateMetadataWithMedia()
            if (playWhenReady) {
                setState(State.Content.REQUESTED)
                if (isPlaying) {
                    setState(State.Content.BUFFERING)
                    setState(State.Content.PLAYING)
                }
            }
        }

        override fun onTimelineChange(mediaChanged: Boolean) {
            // The live flag is set only when the media changed and the player reports a non-null
            // value; otherwise the earlier value stays.
            if (mediaChanged) {
                player.isLive?.let {
                    setIsLive(it)
                }
            }
        }

        override fun onSeek(oldPosition: Long, newPosition: Long) {
            // Both branches send the old and new positions as seek start and end metadata; only
            // the state differs between ad and content.
            if (this@PlayerAdapter.isPlayingAd) {
                setState(
                    State.Ad.SEEKING, hashMapOf<String, Any>(
                        MetaData.Type.SEEK_START_POINT.value to oldPosition,
                        MetaData.Type.SEEK_END_POINT.value to newPosition
                    )
                )
            } else {
                setState(
                    State.Content.SEEKING,
                    hashMapOf<String, Any>(
                        MetaData.Type.SEEK_START_POINT.value to oldPosition,
                        MetaData.Type.SEEK_END_POINT.value to newPosition
                    )
                )
            }
        }

        override val trackIndex: Int
            get() = player.trackIndex
    }

    init {
        // The listener is attached before PlayerReady is sent.
        this.player.addListener(listener)
        this.sendEvent(Event.Type.PlayerReady.toEvent())
    }

    private fun setStateInFluxData(playerState: DzPlayerState) {
        this.setFluxData(
            to(
                FluxData.Type.PLAYER_STATE,
                when (playerState) {
                    DzPlayerState.Idle -> "idle"
                    // Ready is reported as "playing" or "paused" according to playWhenReady,
                    // matching the value onPlayWhenReadyChanged writes.
                    DzPlayerState.Ready -> if (player.playWhenReady) "playing" else "paused"
                    DzPlayerState.Ended -> "ended"
                    DzPlayerState.Buffering -> "buffering"
                }
            )
        )
    }

    private fun updateMetadataWithMedia() {
        val media =
            currentMedia
        // With no current media item, nothing is updated.
        media ?: return

        val streamProtocol: String? =
            streamingProtocol(
                media.url,
                media.mimeType
            )

        // Converting the result again leaves it unchanged: neither a protocol label such as "HLS"
        // nor an unmatched MIME string contains any listed type.
        streamProtocol?.let {
            this.setMetaData(
                MetaData.Type.STREAMING_PROTOCOL,
                convertMimeTypeToProtocol(streamProtocol)
            )
        }
        this.setMetaData(MetaData.Type.TITLE, media.title)
        this.setMetaData(MetaData.Type.SOURCE, media.url)
        this.setMetaData(MetaData.Type.ASSET_ID, media.assetId)
        // SUBTITLES is true only for a non-blank language, while CURRENT_SUBTITLES is set for any
        // non-null language, including a blank one.
        this.setMetaData(MetaData.Type.SUBTITLES, !media.closeCaptionLang.isNullOrBlank())
        this.setMetaData(MetaData.Type.DESCRIPTION, media.secondaryTitle)
        media.closeCaptionLang?.let {
            this.setFluxData(to(FluxData.Type.CURRENT_SUBTITLES, it))
        }
    }

    /**
     * Any non-null unmatched MIME type comes back unchanged, so the URL is consulted only when
     * mimeType is null. For example, "audio/aac" yields "audio/aac" even for a URL ending in
     * .m3u8.
     */
    private fun streamingProtocol(url: String?, mimeType: String?): String? =
        convertMimeTypeToProtocol(mimeType) ?: convertURLExtensionToProtocol(url)

    private fun convertMimeTypeToProtocol(mimeType: String?): String? {
        mimeType ?: return null
        // Case-insensitive substring checks are tried in order, and the first hit wins. For
        // example, "application/vnd.apple.mpegurl" matches nothing and is returned as-is.
        return when {
            mimeType.contains("application/x-mpegURL", true) -> "HLS"
            mimeType.contains("application/dash+xml", true) -> "DASH"
            mimeType.contains("application/octet-stream", true) -> "Smooth"
            mimeType.contains("video/x-flv", true) -> "Flash"
            mimeType.contains("video/mp4", true) -> "MP4"
            mimeType.contains("video/MP2T", true) -> "MPEG2-TS"
            mimeType.contains("video/3gpp", true) -> "3GPP"
            mimeType.contains("video/quicktime", true) -> "Quicktime"
            mimeType.contains("video/x-msvideo", true) -> "AVI"
            mimeType.contains("video/x-ms-wmv", true) -> "Windows Media"
            else -> mimeType
        }
    }

    private fun convertURLExtensionToProtocol(url: String?): String? {
        url ?: return null
        // The query and fragment are dropped first. A URL with no dot yields "" and so null;
        // matching is exact and case-sensitive.
        return when (url.substringBefore('?').substringBefore('#').substringAfterLast('.', "")) {
            "m3u8", "m3u" -> "HLS"
            "mp4", "m4a", "m4p", "m4b", "m4r", "m4v" -> "MP4"
            "ts" -> "MPEG2-TS"
            "3gp" -> "3GPP"
            "mov" -> "Quicktime"
            "avi" -> "AVI"
            "wmv" -> "Windows Media"
            "flv" -> "Flash"
            else -> null
        }
    }

    override fun onDestroy() {
        // The base is torn down first; the player is removed last.
        super.onDestroy()
        player.remove()
    }

    /**
     * Getters that touch the player return a neutral default instead of propagating an exception.
     */
    override val playWhenReady: Boolean
        get() = try {
            player.playWhenReady
        } catch (e: Exception) {
            false
        }
    override val speed: Float
        get() = player.speed
    override val isPlaying: Boolean
        get() = try {
            player.isPlaying
        } catch (e: Exception) {
            false
        }
    /**
     * This is the negation of isPlaying, but it is false when the player throws, so a failing
     * player reads as neither playing nor paused.
     */
    override val isPause: Boolean
        get() = try {
            !player.isPlaying
        } catch (e: Exception) {
            false
        }
    override val playHeadDuration: Long
        get() = try {
            player.currentPosition
        } catch (e: Exception) {
            0
        }
    override val contentDuration: Long
        get() = try {
            // The raw duration passes through validateDuration; a throw from either gives 0.
            player.contentDuration.validateDuration()
        } catch (e: Exception) {
            0
        }
    override val bufferDuration: Long
        get() = try {
            player.bufferDuration.validateDuration()
        } catch (e: Exception) {
            0
        }
    override val bitrate: Int
        get() = try {
            player.bitrate
        } catch (e: Exception) {
            0
        }
    override val volume: Int
        get() = try {
            player.volume
        } catch (e: Exception) {
            0
        }
    override val isMuted: Boolean
        get() = try {
            player.isMuted
        } catch (e: Exception) {
            false
        }
    override val defaultMuted: Boolean
        get() = try {
            player.defaultMuted
        } catch (e: Exception) {
            false
        }
    override val audioBitrate: Int
        get() = try {
            player.audioBitrate
        } catch (e: Exception) {
            0
        }
    override val currentMedia: Media?
        get() = player.currentMediaItem
    override val currentWindowStart: Double
        get() = try {
            player.currentWindowStart
        } catch (e: Exception) {
            -1.0
        }
    override val playerName: String
        get() = try {
            player.name
        } catch (e: Exception) {
            "Unknown"
        }

    override val sdkVersion: String
        get() = player.sdkVersion
}
