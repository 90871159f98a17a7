/*
 * Posts a session-init request as JSON to the given URL and turns the outcome into a Resource. A
 * status in 200..226 is decoded into a success carrying request and response timestamps. A status
 * in retryCodes gives a retry result, and any other status gives an error. Exceptions other than
 * cancellation become error results, and host-resolution failures are reported as an unreachable
 * server.
 */
package com.amazon.mediatailorsdk.network.session

import com.amazon.mediatailorsdk.network.NetworkClient
import com.amazon.mediatailorsdk.network.Resource
import com.amazon.mediatailorsdk.network.retryCodes
import com.amazon.mediatailorsdk.network.session.model.SessionInitRequest
import com.amazon.mediatailorsdk.network.session.model.SessionInitResponse
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.CancellationException

internal class SessionInitUseCase(
  private val network: NetworkClient
) {
  @Suppress("TooGenericExceptionCaught")
  suspend operator fun invoke(
    sessionInitUrl: String,
    data: SessionInitRequest?
  ): Resource<SessionInitResponse> {
    val client = network.httpClient
    return try {
      val httpResponse = client.post {
        url(sessionInitUrl)
        contentType(ContentType.Application.Json)
        setBody(data)
      }
      // For example, 204 falls in 200..226 and is decoded, while a status matched by neither the
      // range nor retryCodes gets the generic error.
      when (httpResponse.status.value) {
        in 200..226 -> successResponse(httpResponse)
        in retryCodes -> Resource.retry()
        else -> Resource.error(Throwable("Something went wrong"))
      }
    } catch (e: CancellationException) {
      // A cancelled caller stops here instead of going on with an error result.
      throw e
    } catch (e: Exception) {
      // The match ignores case, and a null message skips this branch.
      if (e.message?.contains("unable to resolve host", true) == true) {
        return Resource.error(Throwable("Unreachable Server"))
      } else {
        Resource.error(Throwable(e.message ?: "Something went wrong"))
      }
    } catch (e: Throwable) {
      // Only throwables that are not Exceptions reach here, and they are returned unchanged.
      Resource.error(e)
    }
  }

  @Suppress("UselessPostfixExpression")
  private suspend inline fun successResponse(response: HttpResponse): Resource<SessionInitResponse> {
    val sessionInitResponse = response.body<SessionInitResponse?>()
    return Resource.success(
      sessionInitResponse,
      response.requestTime.timestamp,
      response.responseTime.timestamp
    )
  }
}
