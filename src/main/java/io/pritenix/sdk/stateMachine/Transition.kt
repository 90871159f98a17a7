package io.pritenix.sdk.stateMachine

import io.pritenix.sdk.stateMachine.timeSync.model.State

data class Transition(
    val oldState: State,
    val newState: State,
    val payload: HashMap<String, Any>,
    val timestamp: Long,
)

/** The states [state] may move to ([transactions]) and what runs on leaving and entering it. */
class StateMapping(
    val state: State,
    val transactions: Set<State>,
    val onExit: (Transition) -> Unit = {},
    val onEntry: (Transition) -> Unit = {},
)

class NoMappingException(from: State, to: State) : Exception("No transition from $from to $to")
