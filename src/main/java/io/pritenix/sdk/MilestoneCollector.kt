/*
 * Turns each Int from a flow into a Milestone event whose metadata holds the value under the
 * MILESTONE_PERCENT key, and sends it through the adapter on the main dispatcher.
 */
package io.pritenix.sdk

import io.pritenix.sdk.model.Event
import io.pritenix.sdk.model.MetaData
import io.pritenix.sdk.model.toEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal class MilestoneCollector(private val adapter: DzAdapter) : FlowCollector<Int> {
    override suspend fun emit(milestone: Int) {
        // A zero milestone sends no event; for example, 25 yields metadata {MILESTONE_PERCENT:
        // 25}.
        if (milestone == 0) return
        withContext(Dispatchers.Main) {
            val datum = hashMapOf<String, Any>()
            datum[MetaData.Type.MILESTONE_PERCENT.value] = milestone
            adapter.sendEvent(
                Event.Type.Milestone.toEvent(
                    metaData = datum
                )
            )
        }
    }
}
