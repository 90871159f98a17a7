/*
 * Tests StateMachineImp wired to a StateTransitionProcessor built over fresh in-memory stores and
 * session managers. Each event the machine sends is recorded by name in sent. prefs and flux stay
 * in fields so a test can set the stored state and timing before a move, and then read the stall
 * duration it leaves. The tests check the events sent for each content state, the rejection of a
 * move with no mapping, stall timing, and the time summed per state.
 */
package io.pritenix.sdk.stateMachine

import io.pritenix.sdk.data.memory.ConfigStoreImp
import io.pritenix.sdk.data.memory.FluxDataStore
import io.pritenix.sdk.data.memory.MetaDataStore
import io.pritenix.sdk.data.memory.PreferenceStore
import io.pritenix.sdk.data.memory.currState
import io.pritenix.sdk.data.memory.lastDurUpdateTime
import io.pritenix.sdk.domain.SessionManager
import io.pritenix.sdk.domain.StateTransitionProcessor
import io.pritenix.sdk.model.FluxData.Type.STALL_DURATION_CONTENT_MS
import io.pritenix.sdk.stateMachine.timeSync.model.State.Ad
import io.pritenix.sdk.stateMachine.timeSync.model.State.Content.*
import io.pritenix.sdk.time.Time
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StateMachineTest {
    private val sent = mutableListOf<String>()
    private val prefs = PreferenceStore()
    private val flux = FluxDataStore()
    private val machine = StateMachineImp().apply {
        // The other stores and the session managers are fresh and read by no assertion; the last
        // lambda supplies 0L.
        val processor = StateTransitionProcessor(
            SessionManager(), SessionManager(), SessionManager(), prefs, PreferenceStore(),
            ConfigStoreImp(), flux, FluxDataStore(), MetaDataStore(), {}, {}, {}, {}, {}, {}, { 0L }
        )
        defineAndProcessStates(processor) { sent += it.name }
    }

    @Test
    fun contentStatesSendTheirEventsAndUnmappedMovesAreRejected() {
        // The first PLAYING after BUFFERING sends buffer_end, media_loaded, playback_start and
        // playing. The PLAYING after PAUSED sends playing and then resume.
        listOf(REQUESTED, BUFFERING, PLAYING, PAUSED, PLAYING, COMPLETED).forEach { machine.setState(it) }
        assertEquals(
            listOf(
                "media_request", "buffer_start", "buffer_end", "media_loaded", "playback_start", "playing",
                "pause", "playing", "resume", "playback_complete"
            ), sent
        )
        // From COMPLETED there is no mapping to Ad.PLAYING: the state stays COMPLETED, and exactly
        // one NoMappingException is emitted on errors rather than thrown.
        machine.setState(Ad.PLAYING)
        assertEquals(COMPLETED, machine.currentState)
        assertTrue(machine.errors.replayCache.single() is NoMappingException)
    }

    @Test
    fun aStallIsCountedUpToTheEndOfItsBuffering() {
        listOf(REQUESTED, BUFFERING, PLAYING, BUFFERING).forEach { machine.setState(it) }
        // The stored state is set to BUFFERING with its last update 300 ms back, so leaving it for
        // PLAYING adds at least 300 ms to the content stall duration in flux.
        prefs.currState = BUFFERING
        prefs.lastDurUpdateTime = Time.now() - 300
        machine.setState(PLAYING)
        assertEquals("stall_end", sent.last { it.startsWith("stall") })
        assertTrue(flux.get<Long>(STALL_DURATION_CONTENT_MS)!! >= 300)
    }

    @Test
    fun stateTimesSumTheTimeInEachStateAndDropShortOnes() {
        // PLAYING spans 1000 to 3000 and 3500 to 4000, so 2000 + 500 = 2500 ms; PAUSED spans 3000
        // to 3500, so 500 ms. REQUESTED lasts only 50 ms and counts as 0.
        listOf(REQUESTED to 0L, BUFFERING to 50L, PLAYING to 1_000L, PAUSED to 3_000L, PLAYING to 3_500L, COMPLETED to 4_000L)
            .forEach { (state, at) -> machine.setState(state, hashMapOf(), at) }
        assertEquals(2_500L, machine.stateTime(PLAYING))
        assertEquals(500L, machine.stateTime(PAUSED))
        assertEquals(0L, machine.stateTime(REQUESTED))
        // After clearHistory every state sums to zero again.
        machine.clearHistory()
        assertEquals(0L, machine.stateTime(PLAYING))
    }
}
