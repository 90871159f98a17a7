/*
 * Tests a session end to end against the stub server, with two 4 s ads back to back in an avail at
 * 4 s and a 3 s non-linear avail at 20 s. Each test opens a session through the fixture and waits
 * until the tracking data has arrived. It then feeds playheads or calls session methods. Finally
 * it checks the recorder's callback lines, the beacons and requests the stub received, and any
 * signals sent to the nonce manager.
 */
package com.amazon.mediatailorsdk

import org.robolectric.RuntimeEnvironment
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.MediaTailorStub.Avail
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val fixture = Fixture(listOf(Avail(4.0, listOf(4.0, 4.0)), Avail(20.0, nonLinearDuration = 3.0)))
    private val rec = fixture.recorder

    @After
    fun close() = fixture.close()

    @Test
    fun initSessionFromInitUrlOrGivenTrackingUrlElseInvalidConfig() {
        // Opening from the init URL posts one session init and returns both a playback URL and a
        // tracking URL on the stub server.
        val (session, _) = fixture.open()
        val base = fixture.server.baseUrl
        assertTrue(session!!.playbackUrl!!.startsWith("$base/v1/master/stub/live/index.m3u8?aws.sessionId="))
        assertTrue(session.trackingUrl.startsWith("$base/v1/tracking/stub/live/"))
        assertEquals(1, fixture.stub.sessionInits.size)

        // Given a known tracking URL, the session sends no init request and leaves playbackUrl
        // null.
        val (known, _) = fixture.open(SessionConfiguration.Builder().trackingUrl(session.trackingUrl).build())
        assertEquals(session.trackingUrl, known!!.trackingUrl)
        assertNull(known.playbackUrl)
        assertEquals(1, fixture.stub.sessionInits.size)

        // A configuration with neither URL fails with INVALID_CONFIG.
        assertEquals(SessionErrorCode.INVALID_CONFIG.value, fixture.open(SessionConfiguration.Builder().build()).second)
    }

    @Test
    fun playheadUpdatesDriveObserversAndBeacons() {
        val session = fixture.open().first!!
        await { fixture.ads(session).size == 2 }
        // Playheads from 0 to 13 in 0.5 s steps cover both ads, the first at 4–8 s and the second
        // at 8–12 s.
        fixture.play(session, 0.0, 13.0)
        // 16 beacons are the eight event types below, fired once for each of the two ads.
        await { fixture.stub.beacons.size == 16 && rec.of("end").size == 2 }

        assertEquals(listOf("new a0-0", "new a0-1"), rec.of("new "))
        // Keeps a0-0's lifecycle lines and drops its beacon and progress lines.
        val first = rec.lines.filter { it.endsWith("a0-0") && !it.startsWith("beacon") && !it.startsWith("progress") }
        // Callbacks and events interleave in a fixed order: load comes before LOADED, start comes
        // before START and IMPRESSION, then the quartiles follow, and COMPLETE comes before end.
        assertEquals(
            listOf("new", "load", "event LOADED", "start", "event START", "event IMPRESSION", "event FIRST_QUARTILE",
                "event MID_POINT", "event THIRD_QUARTILE", "event COMPLETE", "end").map { "$it a0-0" },
            first
        )
        assertTrue(rec.lines.contains("progress a0-1"))
        // Both sides are sorted, so the check does not depend on the order in which beacons reach
        // the server.
        assertEquals(
            listOf("loaded", "start", "creativeView", "impression", "firstQuartile", "midpoint", "thirdQuartile", "complete").sorted(),
            fixture.stub.beacons.filter { it.adId == "a0-0" }.map { it.event }.sorted()
        )
        await { rec.of("beacon").size == 16 }
        val ads = fixture.ads(session)
        assertEquals(listOf(4.0, 8.0), ads.map { it.start })
        assertEquals(listOf(1, 1), ads.map { it.playCount })
    }

    @Test
    fun playbackEventsClickAndSkipDuringAnAd() {
        val signals = CopyOnWriteArrayList<String>()
        // Records which signals reach the nonce manager.
        val pal = object : PalNonceManagerWrapper {
            override fun getNonce() = "n"
            override fun sendPlaybackStart() { signals += "playbackStart" }
            override fun sendPlaybackEnd() { signals += "playbackEnd" }
            override fun sendAdClick() { signals += "adClick" }
        }
        val session = fixture.open(pal = pal).first!!
        await { fixture.ads(session).size == 2 }
        session.onPlaybackEvent(PlaybackEvent.START)
        session.onPlaybackEvent(PlaybackEvent.PAUSE) // no ad yet: ignored
        // A click-through before any ad is ignored: it gives no event, no click callback and no
        // adClick signal.
        session.onAdClickthrough()
        fixture.play(session, 0.0, 4.5)
        // At 4.5 s a0-0 is playing, so each player event becomes an ad event, except END, which
        // only signals playback end.
        listOf(PlaybackEvent.PAUSE, PlaybackEvent.RESUME, PlaybackEvent.MUTE, PlaybackEvent.UNMUTE,
            PlaybackEvent.FULLSCREEN, PlaybackEvent.EXIT_FULLSCREEN, PlaybackEvent.END).forEach(session::onPlaybackEvent)
        session.onAdClickthrough()
        session.onAdSkip()
        await { rec.lines.contains("event SKIP a0-0") }

        assertEquals(
            listOf("LOADED", "START", "IMPRESSION", "PAUSE", "RESUME", "MUTE", "UNMUTE", "FULLSCREEN",
                "EXIT_FULLSCREEN", "CLICK_THROUGH", "SKIP").map { "event $it a0-0" },
            rec.of("event")
        )
        assertEquals(listOf("click a0-0"), rec.of("click"))
        assertEquals(listOf("playbackStart", "playbackEnd", "adClick"), signals)
        // 13 beacons in all; the loop checks that each one fired by these events and by the skip
        // hit once for a0-0, with playerExpand and playerCollapse alongside the fullscreen pair.
        await { fixture.stub.beacons.size == 13 }
        for (beacon in listOf("skip", "pause", "resume", "mute", "unmute", "fullscreen", "playerExpand", "exitFullscreen", "playerCollapse")) {
            assertEquals(beacon, listOf("a0-0"), fixture.stub.hits(beacon))
        }
        // Each beacon reports the status its request got, 0 when the server doesn't answer.
        await { "beacon skip a0-0 200" in rec.lines }
        // Stopping the server first makes a0-1's loaded beacon go unanswered.
        fixture.server.stop()
        fixture.play(session, 5.0, 8.5)
        await { rec.of("beacon loaded a0-1").isNotEmpty() }
        assertEquals(listOf("beacon loaded a0-1 0"), rec.of("beacon loaded a0-1"))
    }

    @Test
    fun adIncomingCountdownBeforeAnAvail() {
        // A 2 s countdown interval raises AD_INCOMING from 2 s before the avail at 4 s, once per
        // 0.5 s playhead step: the ttl is 2.0 at 2 s and falls to 0.5 at 3.5 s.
        val session = fixture.open(fixture.config().incomingAdCountdownInterval(2.0).build()).first!!
        await { fixture.ads(session).size == 2 }
        val ttls = CopyOnWriteArrayList<Double>()
        session.addUiEventListener(SessionUiEvent.AD_INCOMING) { _, data -> ttls += data.ttlInSecs }
        fixture.play(session, 0.0, 5.0)
        settle()
        assertEquals(listOf(2.0, 1.5, 1.0, 0.5), ttls)
    }

    @Test
    fun nonLinearAdsStartAndEnd() {
        val session = fixture.open().first!!
        var all: List<NonLinearAdsData>? = null
        // The request is repeated on each pass of the wait until its answer holds one non-linear
        // avail.
        await { session.getAllNonLinearAds { all = it }; all?.size == 1 }
        assertEquals(3.0, all!![0].duration, 0.0)
        assertEquals("n1", all!![0].adList!![0].adId)
        // Playheads from 18 to 24 cross the 20–23 s non-linear avail once, giving new, start and
        // end in that order.
        fixture.play(session, 18.0, 24.0)
        await { rec.of("nonLinearEnd").isNotEmpty() }
        assertEquals(listOf("newNonLinear 20.0", "nonLinearStart 20.0", "nonLinearEnd 20.0"), rec.lines.filter { "onLinear" in it })
    }

    @Test
    fun palNoncePassedAsGivn() {
        // Sets up the nonce library with storage consent before asking it for a nonce manager.
        palInit(RuntimeEnvironment.getApplication(), PalConsentSettings(allowStorage = true))
        var answer: Triple<String?, PalNonceManagerWrapper?, String?>? = null
        palRequestNonceManager(PalNonceRequestParams(ppid = "viewer-1", videoWidth = 640)) { nonce, manager, error ->
            answer = Triple(nonce, manager, error)
        }
        await { answer != null }
        val (nonce, manager, error) = answer!!
        assertNull(error)
        // The manager hands out the same nonce it was created with.
        assertEquals(nonce, manager!!.getNonce())

        // Player params go under playerParams in the init body and origin params at its top level,
        // and the nonce is added to playerParams as givn.
        val config = fixture.config().playerParams(mapOf("deviceType" to "tv")).originParams(mapOf("region" to "eu")).build()
        val session = fixture.open(config, nonce, manager).first!!
        assertEquals(nonce, session.palNonce)
        val body = fixture.stub.sessionInits.single()
        assertEquals(JsonPrimitive("eu"), body["region"])
        val player = body["playerParams"]!!.jsonObject
        assertEquals(JsonPrimitive(nonce), player["givn"])
        assertEquals(JsonPrimitive("tv"), player["deviceType"])
    }

    @Test
    fun trackingRequestsOnDemandStartedAndStopped() {
        val requests = fixture.stub.trackingRequests
        // A negative interval turns off periodic tracking requests, so playing from 0 to 3 s sends
        // none.
        val session = fixture.open(fixture.config().defaultTrackingRequestInterval(-1.0).build()).first!!
        fixture.play(session, 0.0, 3.0)
        settle()
        assertEquals(0, requests.size)

        // An explicit update sends one request and loads both ads.
        session.updateAdTrackingInfo()
        await { requests.size == 1 && fixture.ads(session).size == 2 }

        // Periodic updates follow the playhead: a request comes while playing 10–10.5 s, none over
        // 11–12 s, and the next one at 12.5 s.
        session.startUpdatingAdTrackingInfo(2.0)
        fixture.play(session, 10.0, 10.5)
        await { requests.size == 2 }
        fixture.play(session, 11.0, 12.0)
        settle()
        assertEquals(2, requests.size)
        fixture.play(session, 12.5, 12.5)
        await { requests.size == 3 }

        // After stopping, playing from 13 to 18 s sends no more requests.
        session.stopUpdatingAdTrackingInfo()
        fixture.play(session, 13.0, 18.0)
        settle()
        assertEquals(3, requests.size)
    }
}
