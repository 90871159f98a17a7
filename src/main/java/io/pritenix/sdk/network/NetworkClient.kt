/*
 * Provides one Ktor HttpClient per NetworkClient, built on first use. It is set up with silenced
 * logging, retries on failed responses and exceptions, lenient JSON content negotiation and a
 * default JSON content type. brokerUrl is a mutable field kept alongside the client.
 */
package io.pritenix.sdk.network

import io.ktor.client.HttpClient
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.EMPTY
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.header
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

class NetworkClient {
    var brokerUrl: String = ""

    /**
     * Built once on first access and then reused, so this configuration runs at most once per
     * NetworkClient instance.
     */
    val httpClient: HttpClient by lazy {
        httpClient {
            install(Logging) {
                level = LogLevel.NONE
                logger = Logger.EMPTY
            }
            install(HttpRequestRetry) {
                maxRetries = MAX_RETRIES
                // Any status outside 2xx, including 4xx, triggers a retry, up to MAX_RETRIES (5)
                // extra attempts.
                retryIf { request, response ->
                    !response.status.isSuccess()
                }
                // Every exception is retried as well; with randomization off, the waits are 3000,
                // 6000, 9000, 12000 and 15000 ms, 45 s across five retries.
                retryOnExceptionIf { request, cause ->
                    true
                }
                // Delay grows linearly with the retry number.
                delayMillis(false) { RETRIES_DELAY * it }
            }
            install(ContentNegotiation) {
                json(Json {
                    prettyPrint = true
                    // isLenient accepts loosely formed JSON such as unquoted strings, and
                    // ignoreUnknownKeys drops response fields the target class lacks.
                    isLenient = true
                    ignoreUnknownKeys = true
                })
            }
            install(DefaultRequest) {
                header(HttpHeaders.ContentType, ContentType.Application.Json)
            }
        }
    }
}
