/*
 * Defines the serializable payload for one tracked event, built with kotlinx.serialization, with
 * snake_case JSON keys mapped through SerialName. The nested Event carries the event's type,
 * timestamp and two value maps, and is the only constructor argument without a default, so
 * decoding fails if "event" is missing. Every other group, such as device, video or cmcd, is a
 * string-keyed map whose values go through AnySerializer. Private properties are still written and
 * read because they are constructor properties.
 */
package io.pritenix.sdk.network.events.model

import io.pritenix.sdk.utils.AnySerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/* Event Structure DTO(Data Transfer Object) class */
@Serializable
data class EventDto(
    @SerialName("customer_code")
    private var customerCode: String? = "",
    @SerialName("configuration_id")
    private val configurationId: String = "",
    @SerialName("event_id")
    val eventId: String? = null,
    @SerialName("connector_list")
    private val connectorList: String? = "",
    val event: Event,
    @SerialName("user_details")
    val userDetails: HashMap<String, @Serializable(AnySerializer::class) Any>? = null,
    val device: HashMap<String, @Serializable(AnySerializer::class) Any>? = null,
    @SerialName("geo_location")
    private val geoLocation: HashMap<String, @Serializable(AnySerializer::class) Any> = hashMapOf(),
    private val network: HashMap<String, @Serializable(AnySerializer::class) Any> = hashMapOf(),
    val video: HashMap<String, @Serializable(AnySerializer::class) Any> = hashMapOf(),
    private val ad: HashMap<String, @Serializable(AnySerializer::class) Any> = hashMapOf(),
    private val page: HashMap<String, @Serializable(AnySerializer::class) Any> = hashMapOf(),
    @SerialName("ops_metadata")
    private val opsMetadata: HashMap<String, @Serializable(AnySerializer::class) Any> = hashMapOf(),
    private val cdn: HashMap<String, @Serializable(AnySerializer::class) Any> = hashMapOf(),
    private val player: HashMap<String, @Serializable(AnySerializer::class) Any> = hashMapOf(),
    val custom: HashMap<String, @Serializable(AnySerializer::class) Any> = hashMapOf(),
    private val cmcd: HashMap<String, @Serializable(AnySerializer::class) Any> = hashMapOf()
) {
    // Holds the event itself; type and timestamp are required when decoding. In JSON, fluxData
    // appears under "metrics" and metaData under "attributes", so code reading the JSON sees those
    // keys, not the property names.
    @Serializable
    data class Event(
        val type: String,
        val timestamp: Long,
        @SerialName("metrics")
        val fluxData: HashMap<String, @Serializable(AnySerializer::class) Any> = hashMapOf(),
        @SerialName("attributes")
        val metaData: HashMap<String, @Serializable(AnySerializer::class) Any> = hashMapOf()
    )
}
