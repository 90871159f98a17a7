/*
 * Calls the adapter's onRoutineJobCheck for every TimerState emitted, ignoring the state's
 * contents and not switching dispatcher.
 */
package io.pritenix.sdk

import io.pritenix.sdk.domain.TimerState
import kotlinx.coroutines.flow.FlowCollector

internal class RoutineJobCheckCollector(private val adapter: DzAdapter) :
    FlowCollector<TimerState> {
    override suspend fun emit(value: TimerState) {
        adapter.onRoutineJobCheck()
    }
}
