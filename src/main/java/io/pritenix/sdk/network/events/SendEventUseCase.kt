package io.pritenix.sdk.network.events

import io.pritenix.sdk.network.NetworkClient
import io.pritenix.sdk.network.Resource
import io.pritenix.sdk.network.events.model.EventDto
import io.pritenix.sdk.network.safePost

/** Posts a batch of events to the broker the config named. */
class SendEventUseCase(private val networkClient: NetworkClient) {
    suspend operator fun invoke(events: List<EventDto>): Resource<String> =
        networkClient.httpClient.safePost<String, List<EventDto>>(networkClient.brokerUrl, events)
}
