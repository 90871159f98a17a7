package io.pritenix.sdk.network.config

import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import io.pritenix.sdk.data.memory.ConfigId
import io.pritenix.sdk.data.memory.ConfigStore
import io.pritenix.sdk.network.NetworkClient
import io.pritenix.sdk.network.Resource
import io.pritenix.sdk.network.config.model.ConfigDto
import io.pritenix.sdk.network.httpClient
import io.pritenix.sdk.network.safeGet
import kotlinx.serialization.json.Json

/** Config requests are not retried: a failure is reported to the app at once, as SdkError. */
private val configClient by lazy {
    httpClient { install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) } }
}

/**
 * Loads the config of a configuration id from the collector at apiUrl, stores it as the Main config
 * and points the network client's broker at the collector's event endpoint.
 */
class GetConfigUseCase(private val networkClient: NetworkClient, private val configStore: ConfigStore) {
    suspend operator fun invoke(configurationId: String, apiUrl: String): Resource<ConfigDto> {
        val base = apiUrl.trimEnd('/')
        val resource = configClient.safeGet<ConfigDto>("$base/v1/config", hashMapOf("configuration_id" to configurationId))
        resource.data?.takeIf { resource.isSuccess }?.let {
            networkClient.brokerUrl = base + it.endpoints.broker
            configStore.save(ConfigId.Main, it)
        }
        return resource
    }
}
