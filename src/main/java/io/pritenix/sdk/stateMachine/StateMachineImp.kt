/*
 * Keeps one current state and moves to another only when the current state's mapping lists the
 * target among its transactions; any other request emits a NoMappingException on the errors flow.
 * Each accepted move is stored in history and emitted on transitions. The old mapping's onExit
 * then runs, the state changes, and the new mapping's onEntry runs. stateHistory and stateTime
 * read that history to report the transitions that touch a state and the time spent in it.
 * setInitialState swaps the state directly, with no transition, history entry or callback.
 */
package io.pritenix.sdk.stateMachine

import io.pritenix.sdk.logs.logger
import io.pritenix.sdk.stateMachine.timeSync.model.State
import io.pritenix.sdk.time.Time
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

// Accumulated state times below this are reported as zero
internal const val MIN_DURATION = 100L

class StateMachineImp : StateMachine {

    private val history = mutableListOf<Transition>()
    private var _currentState: State = State.Content.IDLE
    /**
     * replay = 1 lets a collector that subscribes late still receive the latest error; the
     * transitions flow is set up the same way.
     */
    private val errorFlow = MutableSharedFlow<Throwable>(replay = 1, extraBufferCapacity = 0)
    private val transitionFlow = MutableSharedFlow<Transition>(replay = 1, extraBufferCapacity = 0)
    /**
     * Holds one mapping per state, and defineState replaces any earlier one. A state with no
     * mapping cannot be left.
     */
    private val stateMappings = HashMap<State, StateMapping>()
    override val transitions: SharedFlow<Transition> = transitionFlow.asSharedFlow()

    override val currentState: State
        get() = _currentState

    override val errors: SharedFlow<Throwable>
        get() = errorFlow.asSharedFlow()

    override fun setState(newState: State, payload: HashMap<String, Any>, timestamp: Long) {
        // Asking for the state already held does nothing: no history entry, no emission and no
        // error.
        if (newState == currentState) return
        val currentMapping = stateMappings[currentState]
        val newMapping = stateMappings[newState]
        if (currentMapping?.transactions?.contains(newState) == true) {
            val transition = Transition(
                oldState = currentState,
                newState = newState,
                payload = payload,
                timestamp = timestamp
            )
            history += transition
            // Observers get the transition before onExit runs, and currentState still holds the
            // old state inside onExit.
            transitionFlow.tryEmit(transition)
            currentMapping.onExit(transition)
            _currentState = newState
            // The target needs no mapping to be entered, but without one it can never be left.
            newMapping?.onEntry?.invoke(transition)
            logger.v("Transition: $transition")
        } else {
            val error = NoMappingException(currentState, newState)
            logger.v("TransitionError: $error")
            errorFlow.tryEmit(error)
        }
    }

    override fun defineState(mapping: StateMapping) {
        stateMappings[mapping.state] = mapping
    }

    override fun setInitialState(state: State) {
        _currentState = state
    }

    override fun finish() {
    }

    override fun stateHistory(state: State): List<Transition> {
        // Returns entries and exits together in recorded order; stateTime pairs each entry with
        // the item after it.
        return history.filter { it.newState == state || it.oldState == state }
    }

    override fun stateTime(state: State): Long {
        val transactions = stateHistory(state)
        if(transactions.isEmpty()) return 0
        // Each entry into the state counts until the next transition: A->S at 1000 and S->B at 1500
        // give 500, while the time from S->B to a later B->S is not in the state. A trailing entry
        // counts up to Time.now(). Totals under MIN_DURATION, such as 80, report 0.
        return transactions.foldIndexed(0L) { index, accumulated, transition ->
            if(transition.newState == state) {
                // The next item in the filtered list is normally the exit from the state.
                val nextTransaction = transactions.getOrNull(index + 1)
                nextTransaction?.timestamp?.minus(transition.timestamp)?.let {
                    accumulated + it
                } ?: kotlin.run {
                    // An entry with no later transition is still open, so it counts up to now.
                    accumulated + Time.now().minus(transition.timestamp)
                }
            }
            else {
                accumulated
            }
        }.run { if (this < MIN_DURATION){0}else{this} }
    }

    override fun clearHistory() {
        // Once cleared, stateTime reports 0 for every state until new transitions are recorded.
        history.clear()
    }

}
