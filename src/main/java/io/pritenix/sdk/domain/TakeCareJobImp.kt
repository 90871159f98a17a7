/*
 * Runs a periodic timer as a coroutine on the injected scope and publishes its states through a
 * shared flow that replays the latest one. start launches the loop only while no job is held; the
 * loop emits STARTED, then PULSE every intervalMs. stop cancels the job and pushes STOPPED. The
 * private checks read the replayed state, so the flow also serves as the timer's own status.
 */
package io.pritenix.sdk.domain

import io.pritenix.sdk.threading.ThreadingScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

class TakeCareJobImp(private val threadingScope: ThreadingScope) : TakeCareJob {
    private var timerJob: Job? = null
    /**
     * replay = 1 keeps the last emitted state in replayCache, which isRunning and isStopped read.
     */
    private val _timerTick = MutableSharedFlow<TimerState>(replay = 1)
    override val timerTick: SharedFlow<TimerState> by lazy {
        _timerTick.asSharedFlow()
    }

    override fun start(intervalMs: Long) {
        if (timerJob == null) {
            timerJob = threadingScope.coroutineScope.launch {
                if (isStopped()) return@launch
                if (isRunning()) return@launch

                _timerTick.emit(TimerState(TimerState.State.STARTED))
                if (isStopped()) return@launch

                // With intervalMs = 1000, STARTED is emitted at once and PULSEs follow at about
                // 1000, 2000 and 3000 ms.
                delay(intervalMs)
                while (true) {
                    _timerTick.emit(TimerState(TimerState.State.PULSE))
                    if (isStopped()) break
                    delay(intervalMs)
                }
            }
        }
    }

    override fun stop() {
        timerJob?.cancel()
        _timerTick.tryEmit(TimerState(TimerState.State.STOPPED))
    }

    private fun isRunning(): Boolean {
        val state: TimerState? = timerTick.replayCache.lastOrNull()
        return state?.isRunning() ?: false
    }

    private fun isStopped(): Boolean {
        val state: TimerState? = timerTick.replayCache.lastOrNull()
        return state?.state == TimerState.State.STOPPED
    }
}
