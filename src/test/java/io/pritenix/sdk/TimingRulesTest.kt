/*
 * Unit-tests the timing rules the SDK builds on: percentage milestones and qualified-view
 * thresholds, heartbeats on an interval while playing, total time per event type, and the
 * FluxDataStore's dropping of zero times with its counters and sums. Each test builds its objects
 * directly with no SDK or collector; the heartbeat test relies on real sleeps past its 100 ms
 * interval.
 */
package io.pritenix.sdk

import io.pritenix.sdk.data.memory.FluxDataStore
import io.pritenix.sdk.data.memory.increaseCounter
import io.pritenix.sdk.data.memory.sumOf
import io.pritenix.sdk.data.memory.to
import io.pritenix.sdk.domain.EventEntry
import io.pritenix.sdk.domain.TimeStampsStore
import io.pritenix.sdk.domain.heartbeat.HeartBeat
import io.pritenix.sdk.domain.milestones.MilestoneImp
import io.pritenix.sdk.domain.milestones.QualifiedMilestoneImp
import io.pritenix.sdk.model.FluxData.Type.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Milestones, qualified views, heartbeat timing, event time totals and the flux store's zero filter and counters. */
@RunWith(RobolectricTestRunner::class)
class TimingRulesTest {
    @Test
    fun milestonesFireOnceEachWhenTheirPercentIsReached() {
        val milestone = MilestoneImp().apply { setTarget(listOf(25, 50, 75)) }
        // With a duration of 0 no percentage is formed, so the state stays 0; 60 of 120 seconds is
        // 50 percent, and the highest target passed is reported.
        milestone.updateProgress(60_000, 0)
        assertEquals(0, milestone.stateUpdate.value)
        milestone.updateProgress(60_000, 120_000)
        assertEquals(50, milestone.stateUpdate.value)
        // 100 of 120 seconds is about 83 percent, so 75 is the last target passed.
        milestone.updateProgress(100_000, 120_000)
        assertEquals(75, milestone.stateUpdate.value)

        val qualified = QualifiedMilestoneImp().apply { setTarget(listOf(10)) }
        // The qualified milestone compares the first value to its target directly: 9 stays below
        // 10, 12 passes it.
        qualified.updateProgress(9, 0)
        assertEquals(0, qualified.stateUpdate.value)
        qualified.updateProgress(12, 0)
        assertEquals(10, qualified.stateUpdate.value)
    }

    @Test
    fun heartbeatsFireEachIntervalWhilePlaybackIsActiveThenStop() {
        var fired = 0
        var playing = true
        val heartBeat = HeartBeat({ fired++ }, { 100L }, { false }, { playing })
        heartBeat.checkHeartbeat()
        heartBeat.onPlayHeadUpdate()
        heartBeat.checkHeartbeat()
        assertEquals(0, fired)
        Thread.sleep(120)
        heartBeat.checkHeartbeat()
        assertEquals(1, fired)
        // Once playback stops, later checks fire nothing even after more than one interval.
        playing = false
        heartBeat.onPlayHeadUpdate()
        Thread.sleep(120)
        heartBeat.checkHeartbeat()
        Thread.sleep(120)
        heartBeat.checkHeartbeat()
        assertEquals(1, fired)
    }

    @Test
    fun theTotalTimeOfAnEventTypeSumsTheGapsBetweenItsEvents() {
        val store = TimeStampsStore()
        listOf("heartbeat" to 1_000L, "pause" to 1_200L, "heartbeat" to 1_500L, "heartbeat" to 2_500L)
            .forEach { (type, time) -> store.addEvent(EventEntry(type, time)) }
        // Heartbeat gaps are 1000 to 1500 and 1500 to 2500, 1500 ms in all; a single pause has no
        // gap and totals 0.
        assertEquals(1_500L, store.totalEventTime("heartbeat"))
        assertEquals(0L, store.totalEventTime("pause"))
    }

    @Test
    fun zeroTimesAndDurationsAreNotStoredWhileCountersAdd() {
        val flux = FluxDataStore()
        flux.put(to(TIME_SINCE_PAUSED, 0L))
        flux.put(to(PAUSE_DURATION_MS, 0L))
        flux.put(to(BITRATE, 0))
        assertNull(flux.get<Long>(TIME_SINCE_PAUSED))
        assertNull(flux.get<Long>(PAUSE_DURATION_MS))
        assertEquals(0, flux.get<Int>(BITRATE))
        flux.increaseCounter(NUMBER_OF_ERRORS_AD)
        flux.increaseCounter(NUMBER_OF_ERRORS_CONTENT)
        flux.increaseCounter(NUMBER_OF_ERRORS_CONTENT)
        // Sums the two counters, 1 + 2, into NUMBER_OF_ERRORS.
        flux.sumOf(NUMBER_OF_ERRORS, listOf(NUMBER_OF_ERRORS_AD, NUMBER_OF_ERRORS_CONTENT))
        assertEquals(3, flux.get<Int>(NUMBER_OF_ERRORS))
    }
}
