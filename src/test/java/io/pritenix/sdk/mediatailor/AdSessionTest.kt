/*
 * Runs ad sessions from the mediatailorsdk Fixture through DzAdapter.setupAdSession and checks the
 * ad events reaching the CollectorStub, the Open Measurement sessions recorded in
 * AdSession.sessions, ad positions by avail time and the mapping of adapter playback events onto
 * PAL calls. Each test calls open once, which builds the fixture on its avails, starts content on
 * a FakePlayer-backed player and sets up the adapter; playTo then moves the playhead in
 * half-second steps. stop() closes the fixture, so a test that skips open fails on the lateinit.
 */
package io.pritenix.sdk.mediatailor

import android.view.View
import com.amazon.mediatailorsdk.Fixture
import com.amazon.mediatailorsdk.PalNonceManagerWrapper
import com.amazon.mediatailorsdk.Session
import com.amazon.mediatailorsdk.await
import com.iab.omid.library.datazoomio.adsession.AdSession
import io.pritenix.sdk.DzAdapter
import io.pritenix.sdk.FakePlayer
import io.pritenix.sdk.Pritenix
import io.pritenix.sdk.all
import io.pritenix.sdk.at
import io.pritenix.sdk.awaitIdling
import io.pritenix.sdk.follow
import io.pritenix.sdk.idle
import io.pritenix.sdk.openmeasurement.OMManager
import io.pritenix.sdk.seen
import io.pritenix.sdk.player.DzPlayer
import io.pritenix.sdk.player.DzPlayerState
import io.pritenix.sdk.player.PlayerAdapter
import io.pritenix.sdk.startSdk
import io.pritenix.sdk.utils.DzPlaybackEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubserver.MediaTailorStub.Avail
import java.util.concurrent.CopyOnWriteArrayList

/** MediaTailor ads through DzAdapter.setupAdSession and the Open Measurement session it drives. */
@RunWith(RobolectricTestRunner::class)
class AdSessionTest {
    /**
     * Delegates everything to FakePlayer but makes currentPosition writable, so the tests can move
     * the playhead.
     */
    private class Player(val fake: FakePlayer = FakePlayer()) : DzPlayer by fake { override var currentPosition = 0L }

    private val collector = startSdk()
    private val player = Player()
    private val app = RuntimeEnvironment.getApplication()
    private val view = View(app)
    private lateinit var fixture: Fixture
    private lateinit var session: Session

    @After
    fun stop() {
        Pritenix.clear()
        collector.stop()
        fixture.close()
    }

    /** A session on a schedule of [avails] and an adapter set up on it. */
    private fun open(vararg avails: Avail, om: Boolean = false, pal: PalNonceManagerWrapper? = null): Pair<Session, DzAdapter> {
        fixture = Fixture(avails.toList())
        // The fixture's open returns a pair whose first is the session; a PAL wrapper is passed
        // only when a test supplies one.
        session = (if (pal == null) fixture.open() else fixture.open(pal = pal)).first!!
        await { fixture.ads(session).isNotEmpty() }
        // AdSession.sessions is global, so it is cleared before this test's sessions are created.
        AdSession.sessions.clear()
        val adapter = Pritenix.createContext(PlayerAdapter(player, Pritenix.createBaseContext()))
        // Content is requested and ready before the ad session is set up, so the adapter starts in
        // content.
        player.fake.listener.run { onMediaRequested(); onPlaybackStateChange(DzPlayerState.Ready) } // content plays
        follow(adapter) { player.currentPosition }
        await { seen() }
        adapter.setupAdSession(session, view, session.playbackUrl!!, om)
        return session to adapter
    }

    /** Plays on to [ms] in half seconds, each heard by the adapter's playback listeners and handled by the session. */
    private fun playTo(ms: Long) {
        // Each step waits for the adapter to report the new position, then for the session's
        // pending work, so ad tracking keeps pace; 3000 ms from zero takes six steps.
        while (player.currentPosition < ms) {
            player.currentPosition += 500
            await { seen() }
            fixture.ads(session) // answers once the session's pending work is done
        }
    }

    private fun adIds(type: String) = collector.all(type).filter { it.at("video", "media_type") == "AD" }.map { it.at("ad", "ad_id") }

    @Test
    fun mediaTailorAdsBecomeAdEventsAndTheSessionHearsTheAdapter() {
        // One avail at 2 s with two 2 s ads: a0-0 plays from 2 to 4 s and a0-1 from 4 to 6 s, so
        // the click at 3 s hits the first ad and the skip at 5 s the second.
        val (_, adapter) = open(Avail(2.0, listOf(2.0, 2.0)))
        playTo(3_000)
        adapter.trackAdClick()
        playTo(5_000)
        adapter.trackAdSkip()
        collector.awaitIdling("ad_skip")
        // After removeSession the next click is not reported and a0-1 gets no complete beacon,
        // though playback goes on to 7 s.
        adapter.removeSession()
        adapter.trackAdClick()
        playTo(7_000)
        await { fixture.stub.hits("complete").isNotEmpty() }

        await { listOf("media_loaded", "playback_start", "ad_impression", "ad_click").map { adIds(it).size } == listOf(2, 2, 2, 1) }
        assertEquals(listOf("a0-0", "a0-1"), fixture.stub.hits("start"))
        assertEquals(listOf("a0-0"), fixture.stub.hits("complete")) // a0-1 no longer hears the playhead
        assertEquals(2, adIds("media_loaded").size) // sent before the ad starts, which sets its id
        listOf("playback_start", "ad_impression").forEach { assertEquals(it, listOf("a0-0", "a0-1"), adIds(it)) }
        assertEquals(listOf("a0-0"), adIds("ad_click"))
        assertEquals(listOf("a0-1"), adIds("ad_skip"))
        collector.awaitIdling("ad_break_start")
        assertTrue(AdSession.sessions.isEmpty()) // Open Measurement is off unless enabled
    }

    @Test
    fun eachAdGetsAnOpenMeasurementSessionThatSetupAdSessionDrives() {
        OMManager.init(app)
        // With om true each ad gets its own Open Measurement session; OMManager.init runs first.
        val (_, adapter) = open(Avail(2.0, listOf(2.0, 2.0)), om = true)
        playTo(2_000)
        collector.awaitIdling("playback_start") { it.at("video", "media_type") == "AD" }
        player.fake.listener.run { onPlayWhenReadyChanged(false, 1); onPlayWhenReadyChanged(true, 1) } // the app pauses and resumes the ad
        await { AdSession.sessions.firstOrNull()?.events?.contains("resume") == true }
        playTo(3_000)
        adapter.trackAdClick()
        playTo(5_000)
        adapter.trackAdSkip()
        await { AdSession.sessions.getOrNull(1)?.events?.contains("skipped") == true }

        // The first session saw the whole ad with its pause, resume and click; the second stops at
        // skipped, started but not finished.
        val (first, second) = AdSession.sessions
        assertEquals(
            listOf("loaded", "start", "impression", "pause", "resume", "firstQuartile", "midpoint",
                "adUserInteraction:click", "thirdQuartile", "complete"),
            first.events
        )
        assertTrue(first.isFinished)
        assertEquals(listOf("loaded", "start", "impression", "firstQuartile", "midpoint", "skipped"), second.events)
        assertTrue(second.isStarted && !second.isFinished)
        with(first.context) {
            assertEquals("a0-0", customReferenceData)
            assertEquals("${fixture.server.baseUrl}/omid/verify.js", verificationScriptResources.single().url.toString())
            assertEquals(app.resources.openRawResource(io.pritenix.sdk.openmeasurement.R.raw.omsdk_v1).reader().readText(), omidJs)
        }
        assertEquals(view, second.adView)
        assertEquals("a0-1", second.context.customReferenceData)
    }

    @Test
    fun adPositionIsPreAtTimeZeroPostWhenTheAvailEndsAtThePlayheadElseMid() {
        player.currentPosition = 5_000 // the adapter's playhead stays at 5 s; the app feeds the session
        // Avails at 0, 2 and 4 s with one 1 s ad each; the session is fed 0 to 6 s in 0.5 s steps.
        val (session, _) = open(Avail(0.0, listOf(1.0)), Avail(2.0, listOf(1.0)), Avail(4.0, listOf(1.0)))
        (0..12).forEach { session.onPlayheadUpdate(it * 0.5); fixture.ads(session); idle() } // as a player reports, 0.5 s apart
        collector.awaitIdling("playback_start") { it.at("ad", "ad_id") == "a2-0" }
        val positions = collector.all("playback_start").filter { it.at("ad", "ad_id") != null }.associate { it.at("ad", "ad_id") to it.at("ad", "ad_position") }
        // The avail at 0 is PreRoll; the one at 4 s ends at 5 s, the adapter's playhead, so it is
        // PostRoll; the one at 2 s is MidRoll.
        assertEquals(mapOf("a0-0" to "PreRoll", "a1-0" to "MidRoll", "a2-0" to "PostRoll"), positions)
    }

    @Test
    fun adapterPlaybackEventsMapToTheSessionsPlaybackEvents() {
        val pal = CopyOnWriteArrayList<String>()
        val (_, adapter) = open(Avail(2.0, listOf(2.0)), pal = object : PalNonceManagerWrapper {
            override fun getNonce() = ""
            override fun sendPlaybackStart() { pal += "start" }
            override fun sendPlaybackEnd() { pal += "end" }
            override fun sendAdClick() { pal += "click" }
        })
        adapter.onPlaybackEvent(DzPlaybackEvent.PLAYING)
        adapter.onPlaybackEvent(DzPlaybackEvent.END)
        // PLAYING maps to sendPlaybackStart and END to sendPlaybackEnd; the list is thread-safe
        // since the calls may come from another thread.
        await { pal.size == 2 }
        assertEquals(listOf("start", "end"), pal)
    }
}
