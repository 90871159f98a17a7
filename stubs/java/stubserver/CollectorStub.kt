/*
 * Stand-in for the analytics collector, on the shared StubServer: GET /v1/config?configuration_id=ID
 * serves the file ID.json of the config folder it is given (404 for an unknown id), and POST
 * /v1/events takes a JSON array of events and keeps each one in [events], in arrival order.
 */
package stubserver

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

class CollectorStub(private val configDir: File, private val server: StubServer = StubServer()) {
    /** Every event received, as sent. */
    val events: MutableList<JsonObject> = CopyOnWriteArrayList()

    /** What the SDK's Config.apiUrl is set to. */
    val apiUrl: String get() = server.baseUrl

    init {
        server.handle("/v1/config") { exchange ->
            val id = exchange.requestURI.query.orEmpty().split('&')
                .firstOrNull { it.startsWith("configuration_id=") }?.substringAfter('=')
            val file = id?.let { File(configDir, "$it.json") }?.takeIf { it.isFile }
            if (file == null) StubServer.respond(exchange, 404, """{"error":"unknown configuration id $id"}""")
            else StubServer.respond(exchange, 200, file.readText())
        }
        server.handle("/v1/events") { exchange ->
            events += Json.parseToJsonElement(StubServer.body(exchange)).jsonArray.map { it.jsonObject }
            StubServer.respond(exchange, 200, """{"received":true}""")
        }
    }

    fun start(): CollectorStub = apply { server.start() }

    fun stop() = server.stop()

    /** The event types received, e.g. "pritenix_loaded", "custom_promo". */
    fun types(): List<String> = events.map { it["event"]!!.jsonObject["type"]!!.jsonPrimitive.content }

    /** Waits up to [timeoutMs] for an event of [type] and returns it. */
    fun await(type: String, timeoutMs: Long = 10_000): JsonObject {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            events.firstOrNull { it["event"]!!.jsonObject["type"]!!.jsonPrimitive.content == type }?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no $type event received; got ${types()}")
    }
}
