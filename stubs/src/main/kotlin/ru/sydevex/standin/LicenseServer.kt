// Stand-in for the licence server the licence checker asks: it refuses every key and every trial.
package ru.sydevex.standin

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI

/**
 * Answers the checker's JSON POSTs on 127.0.0.1: no licence content for any key (`license/info`,
 * `trial/activate`) and no trial for any machine (`trial/check`).
 */
object LicenseServer {
    private val answers = mapOf(
        "/license/info" to """{"content":null}""",
        "/trial/activate" to """{"content":null}""",
        "/trial/check" to """{"available":false}""",
    )

    /** Starts serving on [port] of this machine (0 picks a free one); stop() the server when done. */
    @JvmStatic
    fun start(port: Int): HttpServer {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/") { exchange ->
            exchange.requestBody.use { it.readAllBytes() }
            val answer = answers[exchange.requestURI.path]?.takeIf { exchange.requestMethod == "POST" }
            println("licence server stand-in: ${exchange.requestMethod} ${exchange.requestURI.path} -> ${if (answer == null) "404" else "refused"}")
            val body = (answer ?: "").toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(if (answer == null) 404 else 200, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        return server
    }

    /** Serves on the port of the `openide.license.server.url` setting (default 8765), or of the first argument. */
    @JvmStatic
    fun main(args: Array<String>) {
        val port = args.firstOrNull()?.toInt()
            ?: System.getProperty("openide.license.server.url")?.let { URI(it).port }?.takeIf { it > 0 }
            ?: 8765
        val server = start(port)
        println("licence server stand-in on ${server.address}")
    }
}
