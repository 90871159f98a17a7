/*
 * Stand-in servers for this project's outside services: one small local HTTP server on 127.0.0.1
 * (a port of its own choosing unless one is given) that the MediaTailor stand-in and the analytics
 * collector stand-in register their paths on. Not the real services: it serves what it is given at
 * start and keeps what it receives for the examples and tests to read.
 */
package stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

class StubServer(port: Int = 0) {
    private val server: HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** Where the stand-ins answer, e.g. http://127.0.0.1:41234 */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    /** Serves [path] (and everything below it) with [handler]. */
    fun handle(path: String, handler: (HttpExchange) -> Unit) {
        server.createContext(path) { exchange ->
            try {
                handler(exchange)
            } catch (e: Exception) {
                respond(exchange, 500, e.toString())
            } finally {
                exchange.close()
            }
        }
    }

    fun start(): StubServer = apply { server.start() }

    fun stop() = server.stop(0)

    companion object {
        fun respond(exchange: HttpExchange, status: Int, body: String, contentType: String = "application/json") {
            val bytes = body.toByteArray()
            exchange.responseHeaders.set("Content-Type", contentType)
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        }

        fun body(exchange: HttpExchange): String = exchange.requestBody.readBytes().decodeToString()
    }
}
