/*
 * Declares a state machine that publishes transitions and errors as shared flows, exposes its
 * current state, takes state mappings and state changes with an optional payload and timestamp,
 * and reports, clears or finishes per-state history and time.
 */
package io.pritenix.sdk.stateMachine

import io.pritenix.sdk.stateMachine.timeSync.model.State
import io.pritenix.sdk.time.Time
import kotlinx.coroutines.flow.SharedFlow

interface StateMachine {

    val transitions:SharedFlow<Transition>

    val errors:SharedFlow<Throwable>

    val currentState:State

    fun setInitialState(state: State)

    fun defineState(mapping: StateMapping)

    fun setState(newState: State, payload: HashMap<String, Any> = hashMapOf(), timestamp:Long = Time.now())

    fun stateHistory(state:State):List<Transition>

    fun stateTime(state:State):Long

    fun clearHistory()

    fun finish()
}
