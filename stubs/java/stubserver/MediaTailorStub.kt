/*
 * Stand-in for a MediaTailor server (session init, client-side ad tracking, beacons), not the real
 * service. Registered on a StubServer: a session init POST makes a new session and answers with
 * its manifest and tracking URLs; a tracking GET answers with the avails of the schedule given at
 * start, a page at a time (aws.nextToken) or from the playhead on (aws.playheadPositionInSeconds);
 * every beacon URL points back here and each hit is recorded.
 */
package stubserver

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class MediaTailorStub(private val server: StubServer, avails: List<Avail>, private val pageSize: Int = Int.MAX_VALUE) {
    /**
     * An avail of the schedule: its start on the timeline in seconds and the durations of its
     * linear ads, or, with [nonLinearDuration], one nonlinear ad.
     */
    class Avail(val start: Double, val adDurations: List<Double> = emptyList(), val nonLinearDuration: Double? = null)

    data class Beacon(val sessionId: String, val adId: String, val event: String)

    private val schedule = avails.sortedBy { it.start }
    private val sessions = CopyOnWriteArrayList<String>()

    /** Bodies of the session init requests. */
    val sessionInits = CopyOnWriteArrayList<JsonObject>()

    /** Query parameters of the tracking requests. */
    val trackingRequests = CopyOnWriteArrayList<Map<String, String>>()

    /** Beacon hits, in order. */
    val beacons = CopyOnWriteArrayList<Beacon>()

    /** Where sessions of the channel "live" are made. */
    val sessionInitUrl get() = "${server.baseUrl}/v1/session/stub/live/index.m3u8"

    init {
        server.handle("/v1/session/") { exchange ->
            if (exchange.requestMethod != "POST") return@handle StubServer.respond(exchange, 405, "")
            sessionInits.add(Json.parseToJsonElement(StubServer.body(exchange).ifBlank { "{}" }).jsonObject)
            val id = UUID.randomUUID().toString()
            sessions.add(id)
            val path = exchange.requestURI.path.removePrefix("/v1/session/")
            val body = buildJsonObject {
                put("manifestUrl", "/v1/master/$path?aws.sessionId=$id")
                put("trackingUrl", "/v1/tracking/${path.substringBeforeLast('/')}/$id")
            }
            StubServer.respond(exchange, 200, body.toString())
        }
        server.handle("/v1/tracking/") { exchange ->
            val id = exchange.requestURI.path.substringAfterLast('/')
            if (id !in sessions) return@handle StubServer.respond(exchange, 404, "{\"message\":\"no session\"}")
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            trackingRequests.add(query)
            StubServer.respond(exchange, 200, tracking(id, query).toString())
        }
        server.handle("/v1/beacon/") { exchange ->
            val (sessionId, adId, event) = exchange.requestURI.path.removePrefix("/v1/beacon/").split('/')
            beacons.add(Beacon(sessionId, adId, event))
            StubServer.respond(exchange, 200, "")
        }
    }

    /** Beacon hits of [event], as "adId" strings. */
    fun hits(event: String) = beacons.filter { it.event == event }.map { it.adId }

    private fun tracking(sessionId: String, query: Map<String, String>): JsonObject {
        val from = query["aws.nextToken"]?.toIntOrNull() ?: 0
        val playhead = query["aws.playheadPositionInSeconds"]?.toDoubleOrNull()
        val page = schedule.withIndex().drop(from)
            .filter { playhead == null || it.value.start + it.value.duration() > playhead }
            .take(pageSize)
        val next = if (page.isEmpty()) from else page.last().index + 1
        return buildJsonObject {
            putJsonArray("avails") {
                for ((i, avail) in page) if (avail.nonLinearDuration == null) addJsonObject {
                    times(avail.start, avail.duration())
                    put("availId", "$i")
                    putJsonArray("ads") {
                        var start = avail.start
                        avail.adDurations.forEachIndexed { j, duration ->
                            addJsonObject { ad(sessionId, "a$i-$j", start, duration) }
                            start += duration
                        }
                    }
                }
            }
            putJsonArray("nonLinearAvails") {
                for ((i, avail) in page) if (avail.nonLinearDuration != null) addJsonObject {
                    times(avail.start, null)
                    putJsonArray("nonLinearAdsList") {
                        addJsonObject {
                            putJsonArray("nonLinearAdList") {
                                addJsonObject {
                                    put("adId", "n$i")
                                    put("adTitle", "Overlay $i")
                                    put("durationInSeconds", avail.nonLinearDuration)
                                    put("staticResource", "${server.baseUrl}/overlay/n$i.png")
                                }
                            }
                            events(sessionId, "n$i", listOf("impression", "creativeView"))
                        }
                    }
                }
            }
            // The token handed out is the schedule index to resume at, written as a decimal
            // string; on an empty page it repeats the token that was asked for. Real MediaTailor's
            // nextToken is an opaque string, so a client should not parse or build one.
            put("nextToken", "$next")
        }
    }

    private fun Avail.duration() = nonLinearDuration ?: adDurations.sum()

    private fun JsonObjectBuilder.times(start: Double, duration: Double?) {
        put("startTime", "PT${start}S")
        put("startTimeInSeconds", start)
        if (duration != null) {
            put("duration", "PT${duration}S")
            put("durationInSeconds", duration)
        }
    }

    private fun JsonObjectBuilder.ad(sessionId: String, adId: String, start: Double, duration: Double) {
        put("adId", adId)
        put("adTitle", "Ad $adId")
        put("adSystem", "MediaTailorStub")
        put("creativeId", "c-$adId")
        put("creativeSequence", "1")
        // Every linear ad here gets the same five-second skip offset. The real service reports
        // each ad's own skip offset from its VAST response, and an ad may have none.
        put("skipOffset", "00:00:05")
        putJsonArray("adVerifications") { // one Open Measurement verification (its script isn't served)
            addJsonObject {
                put("vendor", "stub-verifier")
                putJsonArray("javaScriptResource") { addJsonObject { put("uri", "${server.baseUrl}/omid/verify.js") } }
                put("verificationParameters", "ad=$adId")
            }
        }
        times(start, duration)
        events(sessionId, adId, LINEAR_EVENTS)
    }

    private fun JsonObjectBuilder.events(sessionId: String, adId: String, types: List<String>) {
        putJsonArray("trackingEvents") {
            for (type in types) addJsonObject {
                put("eventType", type)
                putJsonArray("beaconUrls") { add("${server.baseUrl}/v1/beacon/$sessionId/$adId/$type") }
            }
            if (types === LINEAR_EVENTS) addJsonObject {
                put("eventType", "clickThrough")
                putJsonArray("beaconUrls") { add("${server.baseUrl}/click/$adId") }
            }
        }
    }

    private companion object {
        val LINEAR_EVENTS = listOf(
            "impression", "loaded", "start", "creativeView", "firstQuartile", "midpoint", "thirdQuartile",
            "complete", "pause", "resume", "mute", "unmute", "skip", "fullscreen", "playerExpand",
            "exitFullscreen", "playerCollapse"
        )
    }
}
