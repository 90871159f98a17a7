package com.amazon.mediatailorsdk.network

/**
 * HTTP status codes after which a request may be tried again.
 */
val retryCodes = setOf(408, 429, 500, 502, 503, 504)

/**
 * Outcome of a request: [data] on success, [error] on failure, or a request to retry.
 */
class Resource<out T> private constructor(
    val status: Status,
    val data: T?,
    val error: Throwable?,
    val requestTime: Long = 0,
    val responseTime: Long = 0
) {
    enum class Status { SUCCESS, ERROR, RETRY }

    val isSuccess: Boolean get() = status == Status.SUCCESS

    companion object {
        fun <T> success(data: T?, requestTime: Long, responseTime: Long): Resource<T> =
            Resource(Status.SUCCESS, data, null, requestTime, responseTime)

        fun error(error: Throwable): Resource<Nothing> = Resource(Status.ERROR, null, error)

        fun retry(): Resource<Nothing> = Resource(Status.RETRY, null, null)
    }
}
