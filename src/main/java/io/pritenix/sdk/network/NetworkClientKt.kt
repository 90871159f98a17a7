/*
 * Wraps Ktor GET and POST calls so callers get a Resource instead of a thrown failure. Each helper
 * sends the request and passes the response to toResponse, which maps the status to success, retry
 * or error. Failures become error results, while cancellation is rethrown so coroutine
 * cancellation still propagates. MAX_RETRIES and RETRIES_DELAY drive the retry setup in
 * NetworkClient.
 */
@file:JvmName("NetworkClientKt")

package io.pritenix.sdk.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.CancellationException

const val MAX_RETRIES = 5
const val RETRIES_DELAY = 3000L
/**
 * Server statuses that toResponse reports as Resource.retry rather than as an error.
 */
val retryCodes = listOf(500, 502, 503, 504)

/**
 * Reified T lets body() deserialize into the caller's type at each inlined call site.
 */
suspend inline fun <reified T : Any?> HttpClient.safeGet(
    url: String,
    params: HashMap<String, Any?> = HashMap()
): Resource<T> = try {
    val response = this.get(url) {
        // Each map entry becomes a query parameter, so {page=2} adds ?page=2 to the URL.
        params.forEach { (key, value)->
            parameter(key, value)
        }
    }
    response.toResponse<T>()
} catch (cancellation: CancellationException) {
    // A cancelled caller stops here instead of going on with an error result.
    throw cancellation
} catch (throwable: Throwable) {
    // A failure whose message contains "unable to resolve host", in any letter case, is reported
    // as "Unreachable Server"; other failures keep the original throwable.
    if (throwable.message?.contains("unable to resolve host", true) == true) {
        Resource.error(Throwable("Unreachable Server"))
    } else {
        Resource.error(throwable)
    }
}

suspend inline fun <reified T : Any, reified P : Any> HttpClient.safePost(
    url: String,
    data: P
): Resource<T> = try {
    val response = this.post(url) {
        contentType(ContentType.Application.Json)
        setBody(data)
    }
    response.toResponse<T>()
} catch (cancellation: CancellationException) {
    throw cancellation
} catch (throwable: Exception) {
    if (throwable.message?.contains("unable to resolve host", true) == true) {
        Resource.error(Throwable("Unreachable Server"))
    } else {
        // An Exception is rewrapped keeping only its message, or "Something went wrong" if it has
        // none; throwables that are not Exceptions fall to the next branch unchanged.
        Resource.error(Throwable(throwable.message?: "Something went wrong"))
    }
} catch (throwable: Throwable) {
    Resource.error(throwable)
}


suspend inline fun <reified T: Any?> HttpResponse.toResponse(): Resource<T>  {
    // 200..226 spans the 2xx codes, and success carries the request and response timestamps; any
    // status not listed, such as 404, becomes a generic error without reading the body.
    return when(this.status.value) {
        in 200..226 -> {
            Resource.success(this.body(), requestTime = this.requestTime.timestamp, responseTime = this.responseTime.timestamp)
        }
        in retryCodes -> {
            Resource.retry()
        }
        else -> {
            Resource.error(Throwable("Something went wrong"))
        }
    }
}
