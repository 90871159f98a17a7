package io.pritenix.sdk.domain.milestones

import kotlinx.coroutines.flow.StateFlow

/** Targets reached by progress; each reached target is emitted once on [stateUpdate]. */
interface Milestone {
    val stateUpdate: StateFlow<Int>
    fun setTarget(target: List<Int>)
    fun updateProgress(progress: Long, duration: Long)
    fun reset()
}
