/*
 * Reports each percentage milestone once playback progress reaches it, through a state flow, then
 * drops it until targets are set again.
 */
package io.pritenix.sdk.domain.milestones

import io.pritenix.sdk.utils.dividedBy
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class MilestoneImp : Milestone {

    private val milestones = mutableListOf<Int>()
    private val _state = MutableStateFlow(0)
    override val stateUpdate: StateFlow<Int>
        get() = _state.asStateFlow()

    override fun setTarget(target: List<Int>) {
        milestones.clear()
        milestones.addAll(target)
    }

    override fun updateProgress(progress: Long, duration: Long) {
        if (duration <= 0) {
            return
        }

        val percent = progress.times(100).dividedBy(duration)

        // Reached targets are emitted in list order. A StateFlow keeps only its latest value and
        // skips a value equal to the current one, so a collector may see only the last of several
        // targets reached at once.
        milestones.filter {
            it <= percent.toInt()
        }.run {
            forEach {
                _state.tryEmit(it)
            }
            milestones.removeAll(this)
        }
    }

    override fun reset() {
        setTarget(emptyList())
    }
}
