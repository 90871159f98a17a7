/*
 * Tests how the seek handler stops a seek from passing unwatched ad breaks. Each test prepares a
 * 60 s session, by default with a watched break at 10 s and an unwatched one at 30 s. It then
 * calls setupSnapBackAds with the seek's start and target. The returned position is where playback
 * really goes, and pendingSnapSeekMs keeps the original target until the break ends.
 */
package com.alletec.doris.extension.ad

import com.alletec.doris.advertBreak
import com.alletec.doris.common.ad.sdk.AdvertSession
import com.alletec.doris.entity.DorisAdEvent
import com.alletec.doris.exoDoris
import com.alletec.doris.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdvertSeekHandlerTest {
    private val doris = exoDoris()
    private val exo = doris.exoPlayer
    private val seek = doris.seekHandler
    private val events = mutableListOf<DorisAdEvent.Event>()

    /** A watched break at 10 s, an unwatched one at 30 s, both 5 s, in 60 s of VOD. */
    private fun prepare(isLive: Boolean = false, vararg breaks: com.alletec.doris.common.ad.sdk.AdvertBreak =
        arrayOf(advertBreak(10_000, "w", watched = 1), advertBreak(30_000, "u"))) {
        seek.onSessionPrepared(AdvertSession(isLive, false, 60_000, arrayOf(*breaks)))
        // The ad event listener is attached only after the session is prepared, so events record
        // what happens after that point.
        doris.adHandler.setAdEventListener { events.add(it.event) }
    }

    @Test
    fun seekAcrossBreaksSnapsBackToTheUnwatchedOneThenGoesOn() {
        prepare()
        // The seek from 5 s to 45 s passes the unwatched break at 30 s, so it is redirected there
        // and 45 s is kept for later.
        val snapMs = seek.setupSnapBackAds(5_000, 45_000)
        assertEquals(30_000, snapMs)
        assertEquals(45_000, seek.pendingSnapSeekMs)
        exo.seekTo(snapMs)
        // Ending the break performs the kept seek to 45 s and clears it.
        seek.onAdvertBreakEnd()
        assertEquals(45_000, exo.currentPosition)
        assertFalse(seek.isPendingSnapSeek)
    }

    @Test
    fun snapBackTargetsDependOnWhereTheSeekLands() {
        prepare(false, advertBreak(10_000, "w", watched = 1), advertBreak(30_000, "u1", "u2", watched = 1))
        // Landings inside the second break go back to 35 s, as with 37 s here and 35.1 s below. A
        // landing at 12 s, inside the watched break at 10 s, goes forward to 15 s.
        assertEquals(35_000, seek.setupSnapBackAds(5_000, 37_000))
        assertEquals(15_000, seek.setupSnapBackAds(5_000, 12_000))
        assertEquals(35_000, seek.setupSnapBackAds(5_000, 35_100))
        // None of these redirects leaves a pending seek; a backward seek and any seek on live go
        // straight to the target.
        assertFalse(seek.isPendingSnapSeek)
        assertEquals(20_000, seek.setupSnapBackAds(50_000, 20_000))
        prepare(true)
        assertEquals(45_000, seek.setupSnapBackAds(5_000, 45_000))
        assertFalse(seek.isPendingSnapSeek)
    }

    @Test
    fun pendingSeekSkipsWatchedAdsOnTimeAndWaitsWhilePaused() {
        prepare()
        exo.seekTo(8_000)
        // A seek landing at 8 s crosses no break, so it stays at 8 s, but the watched break ahead
        // at 10 s is skipped by a timer.
        assertEquals(8_000, seek.setupSnapBackAds(5_000, 8_000))
        // While paused the timer does not run, so 3 s of idle time moves nothing.
        seek.pause()
        idle(3_000)
        assertEquals(8_000, exo.currentPosition)
        seek.resume()
        idle(1_700)
        assertEquals(8_000, exo.currentPosition)
        // The skip comes after 1.7 s to 1.9 s of running time and lands at 15.2 s.
        idle(200)
        assertEquals(15_200, exo.currentPosition)
    }

    @Test
    fun seekToTheEndSkipsThePostRollOnVodOnly() {
        // A seek to the end raises no event on live, but on VOD it reports the post-roll as
        // skipped.
        prepare(true)
        seek.onPlayerDidSeek(true, 60_000)
        assertTrue(events.isEmpty())
        prepare()
        seek.onPlayerDidSeek(true, 60_000)
        assertEquals(listOf(DorisAdEvent.Event.AD_POST_ROLL_SKIPPED), events)
    }
}
