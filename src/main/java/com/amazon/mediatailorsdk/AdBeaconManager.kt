/*
 * Sends ad tracking beacons for the loaded ad. onAdLoad indexes the ad's tracking events by type,
 * onAdTrackingEvent maps a player event to beacon types and looks each one up, and sendBeacon
 * issues one GET per URL in its own coroutine, reporting each result through the constructor
 * callback. onAdLoad must run before events arrive, and onAdEnd clears the index so later events
 * send nothing.
 */
package com.amazon.mediatailorsdk

import com.amazon.mediatailorsdk.network.Resource
import com.amazon.mediatailorsdk.network.retryCodes
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

internal class AdBeaconManager(private val onAdBeaconResponse: (AdData, AdData.TrackingEvent, String, Int) -> Unit) :
    AdObserver() {

    private var currentTrackingEventMap: HashMap<String, AdData.TrackingEvent>? = null

    private fun sendBeacon(adData: AdData, beacon: AdData.TrackingEvent?) {
        if (beacon == null) return
        // Each URL gets its own coroutine, and every Throwable but a cancellation is caught inside
        // it, so one failing URL does not stop the others.
        beacon.beaconUrls?.forEach { url ->
            threading.coroutineScope.launch {
                val httpClient = network.httpClient
                val parameters = HashMap<String, Any?>()
                // The response's HTTP status, or 0 when the request failed without one.
                var status = 0
                try {
                    val builder = HttpRequestBuilder()
                    builder.url(url)
                    parameters.forEach { (key, value) -> builder.parameter(key, value) }
                    builder.method = HttpMethod.Get
                    val response: HttpResponse = HttpStatement(builder, httpClient).execute()
                    status = response.status.value
                    // The range is inclusive, so 204 counts as success while 300 falls to the
                    // retry check or the error branch.
                    if (status in 200..226) {
                        Resource.success(
                            response.body<String?>(),
                            response.requestTime.timestamp,
                            response.responseTime.timestamp
                        )
                    } else if (retryCodes.contains(status)) {
                        Resource.retry()
                    } else {
                        Resource.error(Throwable("Something went wrong"))
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    // The match ignores case, so a message containing "Unable to resolve host" is
                    // reported as an unreachable server.
                    if (e.message?.contains("unable to resolve host", ignoreCase = true) == true) {
                        Resource.error(Throwable("Unreachable Server"))
                    } else {
                        Resource.error(e)
                    }
                }
                // Runs after every outcome except cancellation, so the callback also sees failed
                // beacons, with status left at 0 when execute threw before a response.
                onAdBeaconResponse.invoke(adData, beacon, url, status)
            }
        }
    }

    override fun onAdLoad(adData: AdData) {
        currentTrackingEventMap =
            HashMap<String, AdData.TrackingEvent>().apply {
                // Events with a null or blank type are skipped; if two share a type, the later one
                // replaces the earlier one in the map.
                adData.trackingEvents?.forEach { trackingEvent ->
                    trackingEvent.eventType?.takeIf { it.isNotBlank() }?.let { eventType ->
                        this[eventType] = trackingEvent
                    }
                }
            }
    }

    override fun onAdEnd(adData: AdData) {
        currentTrackingEventMap = null
    }

    override fun onAdTrackingEvent(adData: AdData, adTrackingEvent: AdTrackingEvent) {
        // Beacons go out only while the ad's playCount is exactly 1, so a value of 0 or 2 sends
        // nothing.
        if (currentTrackingEventMap == null || adData.playCount != 1) return
        adTrackingEvent.beacons.forEach { beacon: AdBeaconType ->
            val trackingEvent = currentTrackingEventMap!![beacon.type]
            sendBeacon(adData, trackingEvent)
        }
    }
}
