/*
 * Stores each transition's new state as currState in the adapter's preference store, overwriting
 * the previous one, without switching dispatcher.
 */
package io.pritenix.sdk

import io.pritenix.sdk.data.memory.currState
import io.pritenix.sdk.stateMachine.Transition
import kotlinx.coroutines.flow.FlowCollector

internal class TransitionCollector(private val adapter: DzAdapter) : FlowCollector<Transition> {
    override suspend fun emit(transition: Transition) {
        adapter.prefStore.currState = transition.newState
    }
}
