/*
 * Declares the contract a wrapped media player meets: it accepts a DzPlayerListener, can be
 * removed or cleared, and exposes read-only playback, media, volume and bitrate properties that
 * PlayerAdapter reads.
 */
package io.pritenix.sdk.player

import io.pritenix.sdk.model.Media

interface DzPlayer {
    fun addListener(listener: DzPlayerListener)
    fun remove()
    fun onClear()

    val playWhenReady: Boolean
    val speed: Float
    val isPlaying: Boolean
    val trackIndex: Int
    val currentPosition: Long
    val contentDuration: Long
    val duration: Long
    val currentWindowStart: Double
    val isLive: Boolean?
    val volume: Int
    val isMuted: Boolean
    val defaultMuted: Boolean
    val bufferDuration: Long
    val bitrate: Int
    val audioBitrate: Int
    val currentMediaItem: Media?
    val name: String
    val sdkVersion: String
}
