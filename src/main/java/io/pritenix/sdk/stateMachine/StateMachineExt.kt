/*
 * Registers the content and ad states on a StateMachine, each with the states it may move to and
 * handlers that call a StateTransitionProcessor, passing along the supplied sendEvent callback.
 * Content states can open an ad break through Ad.Break.STARTED, ad states move within the break,
 * and Ad.Break.ENDED leads back to content states. Separately, adPlayingStateTime reads the
 * Ad.PLAYING history, and splitPlayingState cuts it into segments that end at Ad.COMPLETED so the
 * time in each segment can be summed.
 */
package io.pritenix.sdk.stateMachine

import io.pritenix.sdk.domain.StateTransitionProcessor
import io.pritenix.sdk.model.Event
import io.pritenix.sdk.stateMachine.timeSync.model.State
import io.pritenix.sdk.time.Time

/**
 * Registers the content mappings first, then the ad mappings, giving both the same processor and
 * event callback.
 */
internal fun StateMachine.defineAndProcessStates(stateProcessor: StateTransitionProcessor, sendEvent:(eventModel: Event) -> Unit) {
    defineContentStates(stateProcessor, sendEvent)
    defineAdStates(stateProcessor, sendEvent)
}

/**
 * IDLE registers no handlers and leads only to REQUESTED or ERROR, while STOPPED and ERROR lead
 * only to REQUESTED, so content restarts through REQUESTED.
 */
private fun StateMachine.defineContentStates(sProcessor: StateTransitionProcessor, sendEvent:(eventModel: Event) -> Unit) {

    //region Content
    this.defineState(StateMapping(State.Content.IDLE, setOf(State.Content.REQUESTED, State.Content.ERROR)))

    // REQUESTED's entry handler gets only the event callback, not the transition.
    this.defineState(StateMapping(State.Content.REQUESTED, setOf(State.Content.BUFFERING, State.Content.STOPPED, State.Content.ERROR, State.Ad.Break.STARTED), onEntry = { transition ->
        sProcessor.handleRequestedStateOnEntry(sendEvent)
    }))

    // Mappings built with two positional lambdas have the first call the processor's exit handler
    // and the second its entry handler, which receives the whole transition.
    this.defineState(StateMapping(State.Content.BUFFERING, setOf(State.Content.PLAYING, State.Content.PAUSED, State.Content.SEEKING, State.Content.STOPPED, State.Content.ERROR, State.Content.REQUESTED, State.Ad.Break.STARTED), { transition ->
        sProcessor.handleBufferingStateOnExit(sendEvent)
    }, { transition ->
        sProcessor.handleBufferingStateOnEntry(transition, sendEvent)
    }))

    // PLAYING is the only content state allowed to move straight to Ad.PLAYING; its exit handler
    // gets no event callback.
    this.defineState(StateMapping(State.Content.PLAYING, setOf(State.Content.BUFFERING, State.Content.PAUSED, State.Content.SEEKING, State.Content.COMPLETED, State.Content.STOPPED, State.Content.ERROR, State.Content.REQUESTED, State.Ad.PLAYING, State.Ad.Break.STARTED), { transition ->
        sProcessor.playingStateOnExit()
    }, { transition ->
        sProcessor.playingStateOnEntry(sendEvent)
    }))

    this.defineState(StateMapping(State.Content.PAUSED, setOf(State.Content.BUFFERING, State.Content.PLAYING, State.Content.SEEKING, State.Content.COMPLETED, State.Content.STOPPED, State.Content.ERROR, State.Content.REQUESTED, State.Ad.Break.STARTED), onEntry = { transition ->
        sProcessor.pausedStateOnEntry(sendEvent)
    }))

    // The seek entry handler receives only the transition's payload map, not its states or
    // timestamp.
    this.defineState(StateMapping(State.Content.SEEKING, setOf(State.Content.BUFFERING, State.Content.PLAYING, State.Content.PAUSED, State.Content.COMPLETED, State.Content.STOPPED, State.Content.ERROR, State.Content.REQUESTED, State.Ad.Break.STARTED), onEntry = { transition ->
        sProcessor.seekingContentStateOnEntry(transition.payload, sendEvent)
    }))

    // COMPLETED can still seek, restart through REQUESTED, or start an ad break.
    this.defineState(StateMapping(State.Content.COMPLETED, setOf(State.Content.REQUESTED, State.Ad.Break.STARTED, State.Content.SEEKING), onEntry = { transition ->
        sProcessor.contentCompletedStateOnEntry(sendEvent)
    }))

    this.defineState(StateMapping(State.Content.STOPPED, setOf(State.Content.REQUESTED), onEntry = { transition ->
        sProcessor.stoppedStateOnEntry(sendEvent)
    }))

    // The error handler receives the transition's payload map along with the callback.
    this.defineState(StateMapping(State.Content.ERROR, setOf(State.Content.REQUESTED), onEntry = { transition ->
        sProcessor.handleErrorStateOnEntry(transition.payload, sendEvent)
    }))

    //endregion
}

/**
 * Every ad mapping, break states included, allows Content.STOPPED, so content can be stopped from
 * anywhere in an ad break.
 */
private fun StateMachine.defineAdStates(stateProcessor: StateTransitionProcessor, sendEvent:(eventModel: Event) -> Unit) {

    //region Ad
    this.defineState(StateMapping(State.Ad.BUFFERING, setOf(State.Ad.PLAYING, State.Ad.PAUSED, State.Ad.SEEKING, State.Ad.SKIPPED, State.Ad.ERROR, State.Content.STOPPED), { transition ->
        stateProcessor.adBufferingStateOnExit(sendEvent)
    }, { transition ->
        stateProcessor.adBufferingStateOnEntry(transition, sendEvent)
    }))

    this.defineState(StateMapping(State.Ad.PLAYING, setOf(State.Ad.BUFFERING, State.Ad.PAUSED, State.Ad.SEEKING, State.Ad.COMPLETED, State.Ad.SKIPPED, State.Ad.ERROR, State.Content.STOPPED), onEntry = { transition ->
        stateProcessor.adPlayingStateOnEntry(sendEvent)
    }))

    // Apart from Break.ENDED, Ad.SEEKING is the only ad state that may go straight to
    // Content.PLAYING.
    this.defineState(StateMapping(State.Ad.SEEKING, setOf(State.Ad.BUFFERING, State.Ad.PAUSED, State.Ad.COMPLETED, State.Ad.ERROR, State.Ad.PLAYING, State.Content.PLAYING, State.Content.STOPPED), onEntry = { transition ->
        stateProcessor.seekingAdStateOnEntry(transition.payload, sendEvent)
    }))

    this.defineState(StateMapping(State.Ad.PAUSED, setOf(State.Ad.BUFFERING, State.Ad.PLAYING, State.Ad.SEEKING, State.Ad.SKIPPED, State.Ad.ERROR, State.Content.STOPPED), onEntry = { transition ->
        stateProcessor.adPausedStateOnEntry(sendEvent)
    }))

    // Ad.STOPPED registers no entry or exit handler here.
    this.defineState(StateMapping(State.Ad.STOPPED, setOf(State.Ad.BUFFERING, State.Ad.PLAYING, State.Ad.PAUSED, State.Ad.COMPLETED, State.Ad.SKIPPED, State.Ad.ERROR, State.Content.STOPPED)))

    // COMPLETED, SKIPPED and ERROR each allow the next ad to start through BUFFERING or PLAYING,
    // or the break to end.
    this.defineState(StateMapping(State.Ad.COMPLETED, setOf(State.Ad.BUFFERING, State.Ad.PLAYING, State.Ad.Break.ENDED, State.Content.STOPPED), onEntry = { transition ->
        stateProcessor.adCompletedStateOnEntry(sendEvent)
    }))

    this.defineState(StateMapping(State.Ad.SKIPPED, setOf(State.Ad.BUFFERING, State.Ad.PLAYING, State.Ad.Break.ENDED, State.Content.STOPPED), onEntry = { transition ->
        stateProcessor.adSkippedStateOnEntry(sendEvent)
    }))

    this.defineState(StateMapping(State.Ad.ERROR, setOf(State.Ad.BUFFERING, State.Ad.PLAYING, State.Ad.Break.ENDED, State.Content.STOPPED), onEntry = { transition ->
        stateProcessor.handleAdErrorStateOnEntry(transition.payload, sendEvent)
    }))

    // A break can end at once through Break.ENDED without any ad having played.
    this.defineState(StateMapping(State.Ad.Break.STARTED, setOf(State.Ad.BUFFERING, State.Ad.PLAYING, State.Ad.ERROR, State.Ad.Break.ENDED, State.Content.STOPPED), onEntry = { transition ->
        stateProcessor.adBreakStartedStateOnEntry(sendEvent)
    }))

    // Break.ENDED leads only to content states other than IDLE, REQUESTED and ERROR.
    this.defineState(StateMapping(State.Ad.Break.ENDED, setOf(State.Content.BUFFERING, State.Content.PLAYING, State.Content.PAUSED, State.Content.SEEKING, State.Content.COMPLETED, State.Content.STOPPED), onEntry = { transition ->
        stateProcessor.adBreakEndedStateOnEntry(sendEvent)
    }))
    //endregion
}

/**
 * Sums, in each COMPLETED-bounded segment of the Ad.PLAYING history, the time from each entry into
 * Ad.PLAYING to the next transition. Segment [PLAYING@1000, PAUSED@4000, PLAYING@5000,
 * COMPLETED@7000] gives 3000 + 2000 = 5000.
 */
fun StateMachine.adPlayingStateTime(): Long {
    val transitions = this.stateHistory(State.Ad.PLAYING)
    // With no Ad.PLAYING history the result is 0, and no segments are built.
    if (transitions.isEmpty()) return 0
    var value = 0L
    val playStates = splitPlayingState(transitions)
    for (states in playStates) {
        for (i in states.indices) {
            // Only entries into Ad.PLAYING count; a segment's final one is measured up to
            // Time.now().
            if(states[i].newState != State.Ad.PLAYING)
                continue
            // An open segment [PLAYING@1000] with Time.now() at 4000 adds 3000.
            val endTime = if (i < (states.size - 1)) states[i + 1].timestamp else Time.now()
            value += (endTime - states[i].timestamp)
        }
    }
    // Totals below MIN_DURATION are reported as 0, not as their small value.
    return if (value < MIN_DURATION) 0 else value
}

/**
 * Each segment keeps its closing COMPLETED transition; [PLAYING, COMPLETED, PLAYING] becomes
 * [[PLAYING, COMPLETED], [PLAYING]], and a history with no COMPLETED becomes a single segment.
 */
private fun splitPlayingState(transitions: List<Transition>): List<List<Transition>> {
    val playStates = mutableListOf<List<Transition>>()
    var playState = mutableListOf<Transition>()
    for (state in transitions) {
        playState.add(state)
        if(state.newState == State.Ad.COMPLETED){
            playStates.add(playState)
            playState = mutableListOf()
        }
    }
    // When the history ends on COMPLETED the buffer is empty here, so no empty segment is added.
    if(playState.isNotEmpty())
        playStates.add(playState)
    return playStates
}
