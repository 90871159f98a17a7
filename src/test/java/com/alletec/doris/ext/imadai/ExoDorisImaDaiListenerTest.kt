/*
 * Feeds IMA DAI ad events from StubAd, StubAdEvent and StubStreamManager into
 * ExoDorisImaDaiListener, and checks the DorisAdEvents that its DorisAdHandler dispatches. The
 * tests cover a whole break played through a stream manager, repeated or out-of-order events,
 * unrelated events, and release.
 */
package com.alletec.doris.ext.imadai

import com.alletec.doris.entity.DorisAdEvent
import com.alletec.doris.entity.DorisAdEvent.Event.AD_BREAK_ENDED
import com.alletec.doris.entity.DorisAdEvent.Event.AD_BREAK_STARTED
import com.alletec.doris.entity.DorisAdEvent.Event.AD_ENDED
import com.alletec.doris.entity.DorisAdEvent.Event.AD_FIRST_QUARTILE
import com.alletec.doris.entity.DorisAdEvent.Event.AD_LOADED
import com.alletec.doris.entity.DorisAdEvent.Event.AD_MARKERS_CHANGED
import com.alletec.doris.entity.DorisAdEvent.Event.AD_MIDPOINT
import com.alletec.doris.entity.DorisAdEvent.Event.AD_STARTED
import com.alletec.doris.entity.DorisAdEvent.Event.AD_THIRD_QUARTILE
import com.alletec.doris.entity.DorisAdEvent.Event.UNKNOWN
import com.alletec.doris.ext.imadai.entity.AdInfo
import com.alletec.doris.internal.DorisAdHandler
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubima.StubAd
import stubima.StubAdEvent
import stubima.StubStreamManager

@RunWith(RobolectricTestRunner::class)
class ExoDorisImaDaiListenerTest {
    /**
     * JUnit makes a new instance per test, so each test starts with an empty list and a listener
     * with no open break.
     */
    private val events = mutableListOf<DorisAdEvent>()
    private val listener = ExoDorisImaDaiListener(DorisAdHandler().apply { setAdEventListener { events.add(it) } })

    /**
     * Sends with null AdInfo, outside any stream manager.
     */
    private fun send(type: AdEventType, ad: StubAd?) = listener.onAdEvent(StubAdEvent(type, ad), null)

    @Test
    fun imaDaiBreakBecomesDorisEventsAndMarkers() {
        val streamManager = StubStreamManager("stream-1")
        listener.setStreamManager(streamManager)
        // Stream-manager events reach the listener with an AdInfo of the manager's cue points.
        streamManager.addAdEventListener { listener.onAdEvent(it, AdInfo(streamManager.cuePoints)) }
        // A break at 10_000 of two ads, reported as ad 1 and ad 2 of 2, with durations of 5.25 s
        // and 5.0 s.
        streamManager.playBreak(10_000, listOf(StubAd("a1", 5.25, 1, 2), StubAd("a2", 5.0, 2, 2)))

        val ad = listOf(AD_LOADED, AD_STARTED, AD_FIRST_QUARTILE, AD_MIDPOINT, AD_THIRD_QUARTILE, AD_ENDED)
        // Markers change once before the break starts and once after it ends. Each ad yields the
        // same six events.
        assertEquals(listOf(AD_MARKERS_CHANGED, AD_BREAK_STARTED) + ad + ad + listOf(AD_BREAK_ENDED, AD_MARKERS_CHANGED),
            events.map { it.event })
        val started = events.first { it.event == AD_STARTED }.details
        // 5.25 s becomes 5_250 ms. The stream id comes from the stream manager set above.
        assertEquals(listOf("a1", 5_250L, 1, 2, "stream-1", DorisAdEvent.AdType.IMA_DAI),
            listOf(started.adId, started.durationMs, started.adIndex, started.totalAds, started.streamId, started.adType))
        val markers = events.last().details.adMarkers
        // After the break, its single marker at 10_000 is marked played.
        assertEquals(listOf(10_000L), markers.adGroupTimesMs.toList())
        assertEquals(listOf(true), markers.playedAdGroups.toList())
    }

    @Test
    fun dispatchesOnlyTransitionsInBreakAdOrder() {
        val ad = StubAd("a", 10.0, 1, 1)
        // A MIDPOINT with no open break is preceded by AD_BREAK_STARTED and AD_STARTED. A repeated
        // MIDPOINT is dispatched again.
        send(AdEventType.MIDPOINT, ad)
        send(AdEventType.MIDPOINT, ad)
        // AD_PROGRESS dispatches nothing. The first CONTENT_RESUME_REQUESTED closes the ad and the
        // break, and the second adds nothing.
        send(AdEventType.AD_PROGRESS, ad)
        send(AdEventType.CONTENT_RESUME_REQUESTED, ad)
        send(AdEventType.CONTENT_RESUME_REQUESTED, ad)
        assertEquals(listOf(AD_BREAK_STARTED, AD_STARTED, AD_MIDPOINT, AD_MIDPOINT, AD_ENDED, AD_BREAK_ENDED), events.map { it.event })

        events.clear()
        send(AdEventType.STARTED, ad)
        send(AdEventType.COMPLETED, ad)
        // Ad "b" is ad 2 of 2 inside the break opened by the STARTED above, so it gives only
        // AD_STARTED. LOG with no ad gives UNKNOWN.
        send(AdEventType.STARTED, StubAd("b", 10.0, 2, 2))
        send(AdEventType.LOG, null)
        assertEquals(listOf(AD_BREAK_STARTED, AD_STARTED, AD_ENDED, AD_STARTED, UNKNOWN), events.map { it.event })
        assertEquals("b", events[3].details.adId)
    }

    @Test
    fun releaseForgetsTheBreakAndTheStream() {
        listener.setStreamManager(StubStreamManager("s"))
        send(AdEventType.STARTED, StubAd("a", 1.0, 1, 1))
        assertEquals("s", events.last().details.streamId)
        // After release, the next STARTED opens a new break again, and the stream id is gone.
        listener.release()
        events.clear()
        send(AdEventType.STARTED, StubAd("a", 1.0, 1, 1))
        assertEquals(listOf(AD_BREAK_STARTED, AD_STARTED), events.map { it.event })
        assertNull(events.last().details.streamId)
    }
}
