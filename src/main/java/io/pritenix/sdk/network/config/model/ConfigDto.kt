package io.pritenix.sdk.network.config.model

import io.pritenix.sdk.model.AppConfig
import io.pritenix.sdk.model.AppConfigImp
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The configuration of a configuration id, as the collector serves it. */
@Serializable
data class ConfigDto(
    @SerialName("configuration_id") val configurationId: String,
    @SerialName("customer_code") val customerCode: String = "",
    @SerialName("connector_list") val connectorList: String = "",
    val endpoints: Endpoints = Endpoints(),
    @SerialName("data_points") val dataPoints: DataPoints? = null,
    @SerialName("content_milestones") val contentMilestones: List<Int> = emptyList(),
    @SerialName("ad_milestones") val adMilestones: List<Int> = emptyList(),
    @SerialName("content_qv") val contentQv: List<Int> = emptyList(),
    @SerialName("ad_qv") val adQv: List<Int> = emptyList(),
    @SerialName("heartbeat_interval_ms") val heartbeatIntervalMs: Long = 60_000,
) {
    /** Paths on the collector; [broker] receives event batches. */
    @Serializable
    data class Endpoints(val broker: String = "/v1/events")

    /** The events that are sent, and the metrics and metadata keys that are enabled. */
    @Serializable
    data class DataPoints(
        val events: List<EventConfig>? = null,
        @SerialName("flux_data") val fluxData: List<String>? = null,
        val metadata: List<String>? = null,
    )

    @Serializable
    data class EventConfig(val name: String)

    fun toAppConfig(): AppConfig = AppConfigImp(this)
}
