/*
 * Drives a DzAdapter's ad path through onAdEvent and checks what reaches the CollectorStub: a
 * two-ad mid-roll break over a real ExoPlayer, an ad-time playback error and a removal during an
 * ad, and how a preroll is kept out of content startup times. The SDK and collector start when the
 * test instance is built, and stop() clears the SDK's contexts before stopping the collector.
 * Events arrive on separate coroutines, so every check waits with awaitIdling or assertSettles.
 */
package io.pritenix.sdk

import io.pritenix.sdk.ad.DzAd
import io.pritenix.sdk.ad.DzAdEvent
import io.pritenix.sdk.ad.DzAdEventType
import io.pritenix.sdk.ad.DzAdEventType.*
import io.pritenix.sdk.media3.ExoPlayerImpl
import io.pritenix.sdk.player.DzPlayerState
import io.pritenix.sdk.player.PlayerAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Ads through DzAdapter.onAdEvent, ad errors and stops, and what a break does to content startup. */
@RunWith(RobolectricTestRunner::class)
class DzAdapterTest {
    private val collector = startSdk()

    @After
    fun stop() {
        Pritenix.clear()
        collector.stop()
    }

    private fun DzAdapter.ad(type: DzAdEventType, ad: DzAd) = onAdEvent(DzAdEvent(type, ad))

    private fun adCount(type: String) = collector.all(type).count { it.at("video", "media_type") == "AD" }

    @Test
    fun aBreakOfTwoAdsIsReportedAndContentResumesAfterIt() {
        val exo = exoPlayer(10_000)
        val adapter = Pritenix.createContext(PlayerAdapter(ExoPlayerImpl(exo), Pritenix.createBaseContext()))
        // Ties the looper clock to what the adapter has heard, so until cannot run the player
        // ahead of the SDK's real-time timer.
        follow(adapter) { exo.currentPosition }
        exo.prepare()
        exo.play()
        until("content playing") { exo.isPlaying }
        val first = DzAd("ad-1", duration = 2, index = 1, totalAds = 2, position = DzAd.Position.MidRoll)
        val second = first.copy(id = "ad-2", index = 2)
        adapter.ad(LOADED, first)
        adapter.ad(STARTED, first)
        adapter.ad(IMPRESSION, first)
        // The ad lasts 2 s, so 600, 1100 and 1600 ms are 30, 55 and 80 percent, each just past one
        // milestone; each milestone is awaited before the next progress is sent.
        listOf(600L to "25", 1_100L to "50", 1_600L to "75").forEach { (ms, percent) ->
            adapter.ad(AD_PROGRESS, first.copy(currentPlayHeadMs = ms))
            collector.awaitIdling("milestone") {
                it.at("video", "media_type") == "AD" && it.at("event", "attributes", "milestone_percent") == percent
            }
        }
        adapter.ad(COMPLETED, first)
        adapter.ad(LOADED, second)
        adapter.ad(STARTED, second)
        adapter.ad(CLICKED, second)
        adapter.ad(SKIPPED, second)
        val end = collector.awaitIdling("ad_break_end").at("event", "timestamp")!!.toLong()
        // Content must report playing at or after the break's end timestamp, which shows it
        // resumed once the second ad was skipped.
        collector.awaitIdling("playing") {
            it.at("video", "media_type") == "CONTENT" && it.at("event", "timestamp")!!.toLong() >= end
        }
        listOf("ad_break_start", "ad_impression", "qualified_view", "ad_click", "ad_skip").forEach { collector.awaitIdling(it) }
        assertEquals(listOf("ad-1", "ad-2"), collector.all("playback_start").mapNotNull { it.at("ad", "ad_id") }.sorted())
        // Both ads loaded and started, but only the first completed; the skipped second gives one
        // ad_skip, and the break ends once.
        assertSettles(listOf(2, 2, 1, 1, 1)) { listOf("media_loaded", "playback_start", "playback_complete", "ad_skip", "ad_break_end").map(::adCount) }
        exo.release()
    }

    @Test
    fun aPlaybackErrorDuringAnAdIsAnAdErrorAndStoppingDuringAnAdSeekIsAStop() {
        // Two separate adapters on their own FakePlayers, each with an ad started before content
        // plays; the index gives ids ad-0 and ad-1.
        val (failing, seeking) = List(2) {
            val player = FakePlayer().apply { isPlaying = false }
            val adapter = Pritenix.createContext(PlayerAdapter(player, Pritenix.createBaseContext()))
            player.listener.onMediaRequested()
            adapter.ad(STARTED, DzAd("ad-$it", duration = 10))
            player to adapter
        }
        failing.first.listener.onPlaybackError(7, "ad segment missing")
        val error = collector.awaitIdling("error")
        assertEquals(listOf("AD", "7"), listOf(error.at("video", "media_type"), error.at("event", "attributes", "error_code")))
        seeking.first.listener.onSeek(4_000, 2_000)
        collector.awaitIdling("seek_end")
        Pritenix.removeContext(seeking.second)
        collector.awaitIdling("stop") { it.at("custom", "container_id") == seeking.second.id }
    }

    @Test
    fun aPrerollIsTakenOffTheStartupDurationsAndItsLastAdEndsTheBreak() {
        val player = FakePlayer().apply { isPlaying = false }
        val adapter = Pritenix.createContext(PlayerAdapter(player, Pritenix.createBaseContext()))
        player.listener.onMediaRequested()
        val ad = DzAd("pre", duration = 1)
        adapter.ad(STARTED, ad)
        // The 400 ms of ad time must be left out: content and total startup are checked to be at
        // most 200 ms.
        Thread.sleep(400)
        adapter.ad(COMPLETED, ad)
        collector.awaitIdling("ad_break_end")
        player.isPlaying = true
        player.listener.onPlaybackStateChange(DzPlayerState.Ready)
        val start = collector.awaitIdling("playback_start") { it.at("video", "media_type") == "CONTENT" }
        listOf("startup_duration_content_ms", "startup_duration_total_ms").forEach {
            val ms = start.at("event", "attributes", it)!!.toLong()
            assertTrue("$it $ms", ms in 0..200)
        }
    }
}
