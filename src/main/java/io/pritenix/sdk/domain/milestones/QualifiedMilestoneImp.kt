/*
 * Reports each criterion once raw progress reaches it, through a state flow, and removes it until
 * new targets are set.
 */
package io.pritenix.sdk.domain.milestones

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class QualifiedMilestoneImp : Milestone {

    private val criteria = mutableListOf<Int>()
    private val _state = MutableStateFlow(0)
    override val stateUpdate: StateFlow<Int>
        get() = _state.asStateFlow()

    override fun setTarget(target: List<Int>) {
        criteria.clear()
        criteria.addAll(target)
    }

    override fun updateProgress(progress: Long, duration: Long) {
        // Zero progress is skipped, so a criterion of 0 is reported only once progress is
        // positive.
        if (progress == 0L || criteria.isEmpty()) {
            return
        }

        // Criteria are compared with the raw progress value, not with a percentage of duration.
        criteria.filter {
            it <= progress
        }.run {
            forEach {
                _state.tryEmit(it)
            }
            criteria.removeAll(this)
        }
    }

    override fun reset() {
        setTarget(emptyList())
    }
}
