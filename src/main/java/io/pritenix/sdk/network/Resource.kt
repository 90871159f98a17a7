package io.pritenix.sdk.network

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.okhttp.OkHttp

/** A client on the OkHttp engine, configured by [config]. */
fun httpClient(config: HttpClientConfig<*>.() -> Unit): HttpClient = HttpClient(OkHttp, config)

/** Result of a request: data on success, else an error (none when the server asked for a retry). */
class Resource<T>(
    val data: T? = null,
    val error: Throwable? = null,
    val isSuccess: Boolean = false,
    val requestTime: Long = 0,
    val responseTime: Long = 0,
) {
    companion object {
        fun <T> success(data: T, requestTime: Long = 0, responseTime: Long = 0) =
            Resource(data, isSuccess = true, requestTime = requestTime, responseTime = responseTime)

        fun <T> error(error: Throwable) = Resource<T>(error = error)

        fun <T> retry() = Resource<T>()
    }
}
