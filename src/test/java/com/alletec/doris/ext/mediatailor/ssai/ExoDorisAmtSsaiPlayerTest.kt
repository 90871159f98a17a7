/*
 * Exercises ExoDorisAmtSsaiPlayer, AmtSsaiAdObserver and AmtSsaiSessionAdapter against a local
 * StubServer that serves MediaTailorStub and CollectorStub. The first test plays a 25 s ExoPlayer
 * with one avail at 5 s holding two 6 s ads. It checks the ad events, markers and overlay texts,
 * and that Pritenix got initialized through the collector. The other tests build a player with no
 * ad session (vod) plus a separate AdvertSessionManager. They drive the observer and the adapter
 * directly, then read the manager's breaks and position reports.
 */
package com.alletec.doris.ext.mediatailor.ssai

import android.view.View
import android.widget.TextView
import androidx.media3.common.Player
import com.alletec.doris.common.ad.sdk.AdvertBreak
import com.alletec.doris.common.ad.sdk.AdvertSession
import com.alletec.doris.common.ad.sdk.AdvertSessionManager
import com.alletec.doris.common.ad.ui.DorisAdOverlayView
import com.alletec.doris.entity.AmtSsaiProperties
import com.alletec.doris.entity.DorisAdEvent
import com.alletec.doris.entity.DorisAdEvent.Event.*
import com.alletec.doris.exoDoris
import com.alletec.doris.idle
import com.amazon.mediatailorsdk.await
import io.pritenix.sdk.Pritenix
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubserver.CollectorStub
import stubserver.MediaTailorStub
import stubserver.StubServer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** The visible texts of an overlay, e.g. "Ad 1 of 2 · 0:06|Learn more|Skip in 0:05". */
fun DorisAdOverlayView.text() = if (visibility != View.VISIBLE) "" else
    (0 until childCount).map { getChildAt(it) }.filter { it is TextView && it.visibility == View.VISIBLE }
        .joinToString("|") { (it as TextView).text }

@RunWith(RobolectricTestRunner::class)
class ExoDorisAmtSsaiPlayerTest {
    /**
     * Each test instance starts its own server, and stop shuts it down after the test.
     */
    private val server = StubServer().start()
    private val overlay = DorisAdOverlayView(RuntimeEnvironment.getApplication())

    @After
    fun stop() {
        server.stop()
        // Cleared here so the collector URL of one test does not reach the next.
        System.clearProperty("pritenix.api.url")
    }

    /** Runs the main looper until [event] has come, for up to 10 s (the stand-ins answer on other threads). */
    private fun awaitEvent(events: List<DorisAdEvent>, event: DorisAdEvent.Event) = await(10_000) { events.any { it.event == event } }

    /** A session made on the MediaTailor stand-in, as an app's backend would; its tracking URL. */
    private fun trackingUrl(stub: MediaTailorStub): String {
        // POSTs an empty JSON object to the session-init URL. The returned trackingUrl is a path,
        // so it is prefixed with the server's baseUrl.
        val connection = URL(stub.sessionInitUrl).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write("{}".toByteArray()) }
        val body = Json.parseToJsonElement(connection.inputStream.readBytes().decodeToString()).jsonObject
        return server.baseUrl + body["trackingUrl"]!!.jsonPrimitive.content
    }

    @Test
    fun mediaTailorAdsBecomeDorisAdEventsMarkersAndOverlayStateAndStartTheAnalyticsSdk() {
        // One avail at 5.0 s with two 6.0 s ads.
        val stub = MediaTailorStub(server, listOf(MediaTailorStub.Avail(5.0, listOf(6.0, 6.0))))
        val collector = CollectorStub(File("src/test/resources/collector"), server)
        // The collector's apiUrl is passed through the pritenix.api.url system property.
        System.setProperty("pritenix.api.url", collector.apiUrl)
        val props = AmtSsaiProperties.Builder().setAdTrackingUrl(trackingUrl(stub)).setDzConfigId("cfg-demo").build()
        val player = ExoDorisAmtSsaiPlayer(exoDoris(25).exoPlayer, overlay, props, false)
        val events = mutableListOf<DorisAdEvent>()
        val texts = linkedSetOf<String>()
        player.adHandler.setAdEventListener { events += it }
        // Waits for the first marker change before playback begins.
        awaitEvent(events, AD_MARKERS_CHANGED)

        player.exoPlayer.play()
        // Each step runs 100 ms of the main looper, then sleeps briefly so the server threads can
        // answer. The overlay text is sampled each time, and the ordered set keeps one copy of
        // each distinct text.
        while (player.exoPlayer.playbackState != Player.STATE_ENDED) {
            idle(100)
            Thread.sleep(2)
            texts += overlay.text()
        }
        awaitEvent(events, AD_BREAK_ENDED)

        // Marker and loaded events are filtered out, since their counts are not asserted.
        val adEvents = events.map { it.event }.filter { it != AD_MARKERS_CHANGED && it != AD_LOADED }
        val perAd = listOf(AD_STARTED, AD_FIRST_QUARTILE, AD_MIDPOINT, AD_THIRD_QUARTILE, AD_ENDED)
        assertEquals(listOf(AD_BREAK_STARTED) + perAd + perAd + AD_BREAK_ENDED, adEvents)
        val started = events.filter { it.event == AD_STARTED }.map { it.details }
        assertEquals(listOf("a0-0", "a0-1"), started.map { it.adId })
        // Ad indexes are 1-based, in play order.
        assertEquals(listOf(1, 2), started.map { it.adIndex })
        // A break at 5 s into a 25 s stream is a midroll.
        assertEquals(DorisAdEvent.AdPosition.MIDROLL, started[0].podPosition)
        val markers = events.last { it.event == AD_MARKERS_CHANGED }.details.adMarkers
        assertEquals(listOf(5_000L), markers.adGroupTimesMs.toList())
        assertEquals(listOf(true), markers.playedAdGroups.toList())
        // The samples must include the first ad counting down to its skip, and the second ad with
        // skipping available.
        assertTrue(texts.toString(), "Ad 1 of 2 · 0:06|Learn more|Skip in 0:05" in texts && "Ad 2 of 2 · 0:01|Learn more|Skip ad" in texts)
        // The overlay is hidden again once the break is over.
        assertEquals(View.GONE, overlay.visibility)
        // Waits until the collector has received a pritenix_loaded event.
        collector.await("pritenix_loaded")
        assertTrue(Pritenix.isInitialized())
        player.release()
    }

    /** A player without an ad session, and a manager of a VOD session, for the observer and adapter alone. */
    private fun vod(): Pair<ExoDorisAmtSsaiPlayer, AdvertSessionManager> {
        // setInitialized(false) builds without a tracking URL, as AdPropertiesTest shows, so the
        // player has no ad session of its own.
        val props = AmtSsaiProperties.Builder().setInitialized(false).build()
        return ExoDorisAmtSsaiPlayer(exoDoris(25).exoPlayer, overlay, props, false) to
            AdvertSessionManager(AdvertSession(false, false, 0, arrayOf<AdvertBreak>()))
    }

    @Test
    fun newAdsCreateBreaksReplaceTheirClipsAndOutdatedOnesAreIgnored() {
        val (player, manager) = vod()
        // setupAdSession runs before onSessionPrepared hands over the manager that receives the
        // breaks.
        val observer = AmtSsaiAdObserver(false, player, overlay).apply { setupAdSession(); onSessionPrepared(manager) }
        // Ad 1 of 2 at 10 s, with no break there yet, creates a 10_000 ms break at 10_000 with two
        // slots. Only slot 1 gets an ad id.
        observer.onNewAd(adData(10.0, 1, 2))
        val created = manager.session.advertBreaks.single()
        assertEquals(listOf(10_000L, 10_000L), listOf(created.startMs, created.durationMs))
        assertEquals(listOf(null, "ad1@10.0"), created.adverts.map { it.adId })
        assertEquals(listOf(0, 1), created.adverts.map { it.sequence })

        val first = adData(10.0, 0, 2)
        observer.onNewAd(first)
        val clip = manager.session.advertBreaks.single().adverts[0]
        assertEquals("ad0@10.0", clip.adId)
        // Repeating an ad that has not started replaces its clip with a new object.
        observer.onNewAd(first)
        assertNotSame(clip, manager.session.advertBreaks.single().adverts[0])

        // Once the ad has started, a repeat leaves the playing clip as it is, and the overlay is
        // shown.
        observer.onAdStart(first, 0.0, 5.0)
        val playing = manager.session.advertBreaks.single().adverts[0]
        observer.onNewAd(first)
        assertSame(playing, manager.session.advertBreaks.single().adverts[0])
        assertEquals(View.VISIBLE, overlay.visibility)
    }

    @Test
    fun podPositionIsPreMidOrPostRollByTheTimeline() {
        val (player, manager) = vod()
        val adapter = AmtSsaiSessionAdapter(player).apply { onSessionPrepared(manager) }
        // Ads at 0, 10 and 20 s of the 25 s stream give a preroll, a midroll and a postroll.
        assertEquals(
            listOf(DorisAdEvent.AdPosition.PREROLL, DorisAdEvent.AdPosition.MIDROLL, DorisAdEvent.AdPosition.POSTROLL),
            listOf(0.0, 10.0, 20.0).map { adapter.getPodPosition(adData(it, 0, 1)) })
    }

    @Test
    fun adPlayheadReportsNeverGoBackwards() {
        val (player, manager) = vod()
        val positions = mutableListOf<Long>()
        manager.addEventListener(object : AdvertSessionManager.EventListener {
            override fun onAdPositionUpdate(positionMs: Long, info: AdvertSession.AdvertInfo, session: AdvertSession) {
                positions += positionMs
            }
            override fun onAdvertMarkersUpdate(markers: AdvertSession.AdvertMarkers, session: AdvertSession) {}
        })
        val adapter = AmtSsaiSessionAdapter(player).apply { onSessionPrepared(manager) }
        val ad = adData(10.0, 0, 1)
        // The ad's break starts at 10_000, so the seek to 12_000 puts the playhead 2_000 into it.
        // The player stays paused, so the position does not move between reports.
        adapter.onNewAd(ad)
        player.exoPlayer.seekTo(12_000)
        adapter.onAdStart(ad)
        idle(1_700)
        player.exoPlayer.seekTo(11_000)
        idle(1_700)
        // The first report is 0, and the next is 2_000. After the seek back to 11_000, the report
        // stays at 2_000 instead of dropping to 1_000.
        assertEquals(listOf(0L, 2_000L, 2_000L), positions)
    }
}
