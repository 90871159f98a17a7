/*
 * Periodic timer contract: timerTick publishes states between start and stop.
 */
package io.pritenix.sdk.domain

import kotlinx.coroutines.flow.SharedFlow

interface TakeCareJob {
    val timerTick: SharedFlow<TimerState>

    fun start(intervalMs: Long)

    fun stop()
}
