/*
 * Implements AppConfig by reading a ConfigDto directly; every property is a getter that forwards
 * to the DTO on each access, so nothing is cached or validated here.
 */
package io.pritenix.sdk.model

import io.pritenix.sdk.network.config.model.ConfigDto
import io.pritenix.sdk.utils.orFalse

class AppConfigImp(val config: ConfigDto) : AppConfig {
    override fun isEventEnabled(name: String): Boolean {
        // Event names match by exact, case-sensitive equality; an event is enabled when any entry
        // in dataPoints.events has that name, and a missing dataPoints or events list means
        // disabled.
        val eventConfig =
            config.dataPoints?.events?.find { it.name.equals(other = name) }
        return eventConfig != null
    }

    override fun isFluxEnabled(fx: String): Boolean {
        // When dataPoints or fluxData is missing the ?. chain yields null, which is handed to
        // orFalse for the final result.
        return config.dataPoints?.fluxData?.contains(fx).orFalse()
    }

    override fun isMetadataEnabled(md: String): Boolean {
        return config.dataPoints?.metadata?.contains(md).orFalse()
    }

    override val customerCode: String
        get() = config.customerCode
    override val connectorList: String
        get() = config.connectorList
    override val configurationId: String
        get() = config.configurationId
    /**
     * Narrows the interface's nullable Endpoints to the DTO's non-null type.
     */
    override val endpoints: ConfigDto.Endpoints
        get() = config.endpoints
    override val contentMilestones: List<Int>
        get() = config.contentMilestones
    override val adMilestones: List<Int>
        get() = config.adMilestones
    override val contentQv: List<Int>
        get() = config.contentQv
    override val adQv: List<Int>
        get() = config.adQv
    override val heartbeatIntervalMs: Long
        get() = config.heartbeatIntervalMs
}
