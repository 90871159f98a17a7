/*
 * Read-only view of the SDK configuration: checks whether a named event, flux field or metadata
 * key is enabled, plus identifiers, endpoints, milestone lists and heartbeat interval.
 */
package io.pritenix.sdk.model

import io.pritenix.sdk.network.config.model.ConfigDto

interface AppConfig {

    fun isEventEnabled(name: String): Boolean

    fun isFluxEnabled(fx: String): Boolean

    fun isMetadataEnabled(md: String): Boolean

    val customerCode: String

    val connectorList: String

    val configurationId: String

    val endpoints: ConfigDto.Endpoints?

    val contentMilestones: List<Int>

    val adMilestones: List<Int>

    val contentQv: List<Int>

    val adQv: List<Int>

    val heartbeatIntervalMs: Long

}
