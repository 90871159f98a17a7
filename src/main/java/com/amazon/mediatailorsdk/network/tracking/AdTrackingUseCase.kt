/*
 * Sends a GET request to a tracking URL, adding each params entry as a query parameter, and maps
 * the outcome to a Resource. A success carries the parsed body plus the request and response
 * timestamps. Statuses listed in retryCodes give a retry result, and all other failures give an
 * error. Every exception except cancellation becomes an error result instead of propagating.
 */
package com.amazon.mediatailorsdk.network.tracking

import com.amazon.mediatailorsdk.network.NetworkClient
import com.amazon.mediatailorsdk.network.Resource
import com.amazon.mediatailorsdk.network.retryCodes
import com.amazon.mediatailorsdk.network.tracking.model.AdTrackingResponse
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import kotlinx.coroutines.CancellationException

class AdTrackingUseCase(private val network: NetworkClient) {

  suspend operator fun invoke(
    trackingUrl : String,
    params : HashMap<String , Any>,
  ) : Resource<AdTrackingResponse?> {
    val httpClient = network.httpClient
    return try {
      val response = httpClient.get {
        url(trackingUrl)

        // define query parameters
        for ((key ,value) in params) {
          parameter(key, value)
        }
      }
      val status = response.status.value
      // Statuses from 200 to 226 count as success, so 204 succeeds, while 301 becomes either a
      // retry or an error.
      if (status !in 200..226) {
        // Non-success status: retry for known retry codes, otherwise fail
        if (retryCodes.contains(status)) {
          Resource.retry()
        } else {
          Resource.error(Throwable("Something went wrong"))
        }
      } else {
        // The body is parsed inside the try, so a parsing failure turns into an error result.
        Resource.success(
          response.body<AdTrackingResponse?>(),
          response.requestTime.timestamp,
          response.responseTime.timestamp
        )
      }
    } catch (e: CancellationException) {
      // A cancelled caller stops here instead of going on with an error result.
      throw e
    } catch (e: Throwable) {
      val message = e.message
      // A failed host lookup, recognised by its message text, gets a fixed "Unreachable Server"
      // message; any other exception is passed on unchanged.
      if (message != null && message.contains("unable to resolve host", ignoreCase = true)) {
        Resource.error(Throwable("Unreachable Server"))
      } else {
        Resource.error(e)
      }
    }
  }

}
