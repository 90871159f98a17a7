/*
 * Tests that player activity turns into collected SDK events, through a PlayerAdapter registered
 * as a player context. The first two tests drive a real ExoPlayer under Robolectric and wait on
 * the collector. The last three call a FakePlayer's listener by hand and compare event counts once
 * they settle. The fields collector, exo and adapter are shared by a test and its helpers:
 * exoContext or fakeContext must run before adapter is read. stop() clears every context, then
 * releases the player and stops the collector.
 */
package io.pritenix.sdk.player

import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import com.amazon.mediatailorsdk.await
import com.amazon.mediatailorsdk.settle
import io.pritenix.sdk.DzAdapter
import io.pritenix.sdk.FakePlayer
import io.pritenix.sdk.Pritenix
import io.pritenix.sdk.all
import io.pritenix.sdk.assertSettles
import io.pritenix.sdk.at
import io.pritenix.sdk.awaitIdling
import io.pritenix.sdk.exoPlayer
import io.pritenix.sdk.follow
import io.pritenix.sdk.media3.ExoPlayerImpl
import io.pritenix.sdk.startSdk
import io.pritenix.sdk.until
import io.pritenix.sdk.utils.AdapterCallbackListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

/** Player contexts and their UI calls on a real ExoPlayer, then the player rules on a hand-driven player. */
@RunWith(RobolectricTestRunner::class)
class PlayerAdapterTest {
    /**
     * JUnit makes a new instance of the class for each test method, so each test gets its own
     * collector and player.
     */
    private val collector = startSdk()
    private val exo = exoPlayer()
    /**
     * Assigned only inside exoContext or fakeContext, so reading it before either has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var adapter: DzAdapter

    @After
    fun stop() {
        Pritenix.clear()
        exo.release()
        collector.stop()
    }

    /**
     * Wraps the real ExoPlayer in ExoPlayerImpl, registers the adapter and hands follow a reader
     * of exo.currentPosition; fakeContext below skips follow.
     */
    private fun exoContext() =
        Pritenix.createContext(PlayerAdapter(ExoPlayerImpl(exo), Pritenix.createBaseContext())).also { adapter = it; follow(it) { exo.currentPosition } }

    private fun fakeContext(player: FakePlayer) =
        Pritenix.createContext(PlayerAdapter(player, Pritenix.createBaseContext())).also { adapter = it }

    /**
     * Reads the collector again on each call, so await and assertSettles see the count grow.
     */
    private fun count(type: String) = collector.all(type).size

    @Test
    fun exoPlayerActivityBecomesEvents() {
        exoContext()
        assertTrue(adapter in Pritenix.playerContexts())
        exo.prepare()
        exo.play()
        until("1 s played") { exo.currentPosition >= 1_000 }
        // Volume 0 then 0.5 gives two volume changes, one to mute and one to sound; the second is
        // expected as volume_level "50", that is 0.5 × 100.
        exo.volume = 0f
        exo.volume = 0.5f
        exo.pause()
        exo.play()
        exo.seekTo(2_000)
        until("the end") { exo.playbackState == Player.STATE_ENDED }
        // The 90 percent milestone is awaited only after the end, so it must have come before the
        // media item is replaced below.
        collector.awaitIdling("milestone") { it.at("event", "attributes", "milestone_percent") == "90" }
        // A file URI that does not exist, so prepare ends in a player error and the error event.
        exo.setMediaItem(MediaItem.fromUri("file:///no/such/media.mp4"))
        exo.prepare()
        until("the error") { exo.playerError != null }
        listOf(
            "player_ready", "media_request", "buffer_start", "buffer_end", "media_loaded", "playback_start",
            "playing", "heartbeat", "mute", "unmute", "pause", "resume", "seek_end",
            "qualified_view", "playback_complete", "error"
        ).forEach { collector.awaitIdling(it) }
        assertEquals("2000", collector.all("seek_end")[0].at("event", "attributes", "seek_end_point_ms"))
        // The test expects the media from exoPlayer() to be VOD with a duration of 3 s, so the
        // seek to 2000 ms lands near its end.
        assertTrue(collector.all("playing").any { it.at("video", "streaming_type") == "VOD" && it.at("video", "duration_sec") == "3" })
        await { count("volume_change") == 2 }
        collector.awaitIdling("volume_change") { it.at("event", "metrics", "volume_level") == "50" }
        // Once the context is removed the adapter must not hear the player: the volume change to 1
        // and the settle leave the count at 2.
        Pritenix.removeContext(adapter.id)
        assertTrue(adapter !in Pritenix.playerContexts())
        exo.volume = 1f
        settle()
        assertEquals(2, count("volume_change"))
    }

    @Test
    fun uiCallsShowInTheNextEventAndPlaybackListenersHearThePlayhead() {
        exoContext()
        val heard = CopyOnWriteArrayList<Long>()
        adapter.addPlaybackListener(object : AdapterCallbackListener {
            override fun onPlaybackUpdate(playHeadMs: Long, livePlayHeadMs: Double?) { heard += playHeadMs }
        })
        exo.prepare()
        exo.play()
        until("three playhead updates") { heard.size >= 3 }
        // Passes only if the playhead values are already ascending and unique: [0, 250, 500]
        // passes, while [0, 250, 250] fails.
        assertEquals(heard.sorted().distinct(), heard)
        // Each event must carry the player state set before it: fullscreen sees casting true, and
        // cast_end still sees fullscreen true.
        adapter.sendCastEvent(true)
        adapter.setPlayerDimensions(720, 1280)
        adapter.setPlayerVersion("2.4")
        adapter.sendFullScreenEvent(true)
        adapter.sendCastEvent(false)
        assertEquals("true", collector.awaitIdling("cast_start").at("player", "casting"))
        val fullscreen = collector.awaitIdling("fullscreen")
        // setPlayerDimensions(720, 1280) comes back as player_height 720 and player_width 1280, so
        // its first argument is the height.
        assertEquals(listOf("true", "true", "720", "1280", "2.4"),
            listOf("casting", "fullscreen", "player_height", "player_width", "player_version").map { fullscreen.at("player", it) })
        assertEquals("true", collector.awaitIdling("cast_end").at("player", "fullscreen"))
        Pritenix.clear()
        assertTrue(Pritenix.playerContexts().isEmpty())
    }

    @Test
    fun stallsAreBufferingThatInterruptsPlayingAndResumeFollowsOnlyAPause() {
        val player = FakePlayer()
        fakeContext(player)
        player.listener.onPlayWhenReadyChanged(true, 1)
        player.listener.onPlaybackStateChange(DzPlayerState.Buffering)
        player.listener.onPlaybackStateChange(DzPlayerState.Ready)
        player.listener.onPlayWhenReadyChanged(false, 1)
        player.listener.onPlayWhenReadyChanged(true, 1)
        // Counts are matched to types by index: the one Buffering after play was requested gives
        // stall_start 1 and stall_end 1; the false/true playWhenReady pair gives pause 1 and
        // resume 1.
        val types = listOf("buffer_start", "stall_start", "buffer_end", "stall_end", "pause", "resume", "playing")
        assertSettles(listOf(2, 1, 2, 1, 1, 1, 3)) { types.map(::count) }
    }

    @Test
    fun muteIsReportedEachTimeAndUnmuteOnlyAfterAMuteWithSound() {
        val player = FakePlayer()
        fakeContext(player)
        // Volumes 0, 0, 50, 60 give 4 volume_change events and mute twice, once for each 0. Only
        // 50, the first sound after a mute, gives an unmute; 60 is already sounding.
        listOf(0, 0, 50, 60).forEach { player.volume = it; player.listener.onVolumeChange(it, it == 0) }
        assertSettles(listOf(4, 2, 1)) { listOf("volume_change", "mute", "unmute").map(::count) }
    }

    @Test
    fun renditionChangesSayUpOrDownAndNeedAnEarlierBitrate() {
        val player = FakePlayer()
        fakeContext(player)
        // Widths are height × 16 / 9 in integer math: 720 → 1280, 480 → 853, 1080 → 1920. The
        // first pair has no earlier bitrate and the second repeats it, so only 1000 kbps (down)
        // and 3000 kbps (up) give rendition_change.
        listOf(2_000 to 720, 2_000 to 720, 1_000 to 480, 3_000 to 1080).forEach { (kbps, height) ->
            player.bitrate = kbps
            player.listener.videoSizeChanged(height, height * 16 / 9)
        }
        await { count("rendition_change") == 2 }
        assertEquals(setOf("down", "up"), collector.all("rendition_change").map { it.at("event", "attributes", "abs_shift") }.toSet())
        collector.awaitIdling("rendition_change") { it.at("event", "metrics", "rendition_height") == "1080" }
    }
}
