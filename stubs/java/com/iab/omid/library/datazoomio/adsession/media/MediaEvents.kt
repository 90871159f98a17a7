/*
 * Stand-in for the Open Measurement SDK's media events, called members only: each call is recorded
 * as an event of its AdSession.
 */
package com.iab.omid.library.datazoomio.adsession.media

import com.iab.omid.library.datazoomio.adsession.AdSession

enum class Position { PREROLL, MIDROLL, POSTROLL, STANDALONE }
enum class InteractionType { CLICK }

class VastProperties private constructor(val isSkippable: Boolean, val skipOffset: Float?, val isAutoPlay: Boolean, val position: Position) {
    companion object {
        @JvmStatic
        fun createVastPropertiesForSkippableMedia(skipOffset: Float, isAutoPlay: Boolean, position: Position) =
            VastProperties(true, skipOffset, isAutoPlay, position)

        @JvmStatic
        fun createVastPropertiesForNonSkippableMedia(isAutoPlay: Boolean, position: Position) =
            VastProperties(false, null, isAutoPlay, position)
    }
}

class MediaEvents private constructor(private val session: AdSession) {
    /**
     * Duration and volume are ignored here; the OMID SDK rejects a non-positive duration, or a
     * volume outside 0 to 1, with IllegalArgumentException.
     */
    fun start(duration: Float, volume: Float) = session.fire("start")
    fun firstQuartile() = session.fire("firstQuartile")
    fun midpoint() = session.fire("midpoint")
    fun thirdQuartile() = session.fire("thirdQuartile")
    fun complete() = session.fire("complete")
    fun pause() = session.fire("pause")
    fun resume() = session.fire("resume")
    fun bufferStart() = session.fire("bufferStart")
    fun bufferFinish() = session.fire("bufferFinish")
    fun skipped() = session.fire("skipped")
    fun adUserInteraction(interactionType: InteractionType) = session.fire("adUserInteraction:${interactionType.name.lowercase()}")

    companion object {
        @JvmStatic
        fun createMediaEvents(session: AdSession?) = MediaEvents(requireNotNull(session) { "AdSession is null" })
    }
}
