/*
 * Turns each Int from a flow into a QualifiedView event whose metadata holds the value under the
 * QUALIFIED_VIEW_SEC key, and sends it through the adapter on the main dispatcher.
 */
package io.pritenix.sdk

import io.pritenix.sdk.model.Event
import io.pritenix.sdk.model.MetaData
import io.pritenix.sdk.model.toEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal class QualifiedViewMapCollector(private val adapter: DzAdapter) : FlowCollector<Int> {
    override suspend fun emit(milestone: Int) {
        // Zero sends no event; for example, emitting 10 yields metadata {QUALIFIED_VIEW_SEC: 10}.
        if (milestone == 0) return
        withContext(Dispatchers.Main) {
            val payload = hashMapOf<String, Any>()
            payload[MetaData.Type.QUALIFIED_VIEW_SEC.value] = milestone
            adapter.sendEvent(
                Event.Type.QualifiedView.toEvent(
                    metaData = payload
                )
            )
        }
    }
}
