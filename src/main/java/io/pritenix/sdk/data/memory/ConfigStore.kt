/*
 * Defines an in-memory store of configs keyed by ConfigId, with a flow that publishes each saved
 * config as an AppConfig.
 */
package io.pritenix.sdk.data.memory

import io.pritenix.sdk.model.AppConfig
import io.pritenix.sdk.network.config.model.ConfigDto
import kotlinx.coroutines.flow.SharedFlow

interface ConfigStore {
    val configDtoState: SharedFlow<AppConfig>
    fun save(configId: ConfigId, configDto: ConfigDto): Boolean
    /**
     * Callers that give no id read the Main config.
     */
    fun get(configId: ConfigId = ConfigId.Main): AppConfig?
    fun clear()
}
