/*
 * Keeps ConfigDto values in a map keyed by the ConfigId string. Each save is pushed through a
 * shared flow that replays the latest AppConfig to new collectors. get converts the stored DTO on
 * every call and logs a warning when none is present.
 */
package io.pritenix.sdk.data.memory

import io.pritenix.sdk.logs.getLogger
import io.pritenix.sdk.model.AppConfig
import io.pritenix.sdk.network.config.model.ConfigDto
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class ConfigStoreImp : ConfigStore {
    private val configs = HashMap<String, ConfigDto>()

    private val _configDtoState = MutableSharedFlow<AppConfig>(replay = 1)
    override val configDtoState: SharedFlow<AppConfig> = _configDtoState.asSharedFlow()

    override fun save(configId: ConfigId, configDto: ConfigDto): Boolean {
        configs[configId.value] = configDto
        // The map is already updated, so a false result means only that the flow did not take the
        // value.
        return _configDtoState.tryEmit(configDto.toAppConfig())
    }

    override fun get(configId: ConfigId): AppConfig? {
        val config = configs[configId.value]?.toAppConfig()
        return if (config == null) {
            getLogger().w("Config not found, system wont work properly")
            null
        } else {
            config
        }
    }
    /**
     * Empties the map but leaves the last AppConfig in the flow's replay.
     */
    override fun clear() = configs.clear()
}
