package io.pritenix.sdk

import io.pritenix.sdk.logs.LogLevel

/**
 * Settings of [Pritenix.init]: the configuration id, and the collector at [apiUrl] that serves its
 * config and receives the events. apiUrl defaults to the system property "pritenix.api.url".
 */
class Config private constructor(
    val configurationId: String,
    val isProduction: Boolean,
    val logLevel: LogLevel,
    val apiUrl: String,
) {
    class Builder(private val configurationId: String) {
        private var isProduction = false
        private var logLevel = LogLevel.WARN
        private var apiUrl = System.getProperty("pritenix.api.url", "")

        fun isProduction(isProduction: Boolean) = apply { this.isProduction = isProduction }
        fun logLevel(logLevel: LogLevel) = apply { this.logLevel = logLevel }
        fun apiUrl(apiUrl: String) = apply { this.apiUrl = apiUrl }
        fun build() = Config(configurationId, isProduction, logLevel, apiUrl)
    }
}
