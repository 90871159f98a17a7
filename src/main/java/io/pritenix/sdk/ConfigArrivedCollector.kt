/*
 * Forwards each AppConfig from the flow to the adapter's onConfigArrived on the main dispatcher;
 * emit suspends until that call returns.
 */
package io.pritenix.sdk

import io.pritenix.sdk.model.AppConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal class ConfigArrivedCollector(private val adapter: DzAdapter) :
    FlowCollector<AppConfig> {
    override suspend fun emit(value: AppConfig) {
        withContext(Dispatchers.Main) {
            adapter.onConfigArrived(value)
        }
    }
}
