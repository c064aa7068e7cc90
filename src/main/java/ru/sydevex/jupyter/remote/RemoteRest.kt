/*
 * Wraps a Java HttpClient so callers make Jupyter REST calls by URL and get the response body back
 * as a string. Each verb builds its request through request, which sets the timeout and adds the
 * Authorization header when the config supplies one; verbs that carry a body also mark it as JSON.
 * send runs the blocking exchange, turns interruption into an IOException, and turns any non-2xx
 * status into a RemoteHttpException carrying the server's message.
 */
package ru.sydevex.jupyter.remote

import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.sydevex.jupyter.settings.RemoteServerConfig

/**
 * The Jupyter-compatible web REST transport: builds the auth-bearing request for a URL, sends it and throws
 * [RemoteHttpException] on a non-2xx response.
 */
class RemoteRest(
    private val config: RemoteServerConfig,
    private val http: HttpClient,
    private val timeoutSeconds: Long = DEFAULT_TIMEOUT_S,
) {

    fun get(url: String): String = send(request(url).GET().build())

    fun post(url: String, body: String): String = send(jsonRequest(url).POST(HttpRequest.BodyPublishers.ofString(body)).build())

    fun put(url: String, body: String): String = send(jsonRequest(url).PUT(HttpRequest.BodyPublishers.ofString(body)).build())

    /**
     * HttpRequest.Builder has no PATCH shortcut, so the method is named explicitly.
     */
    fun patch(url: String, body: String): String = send(jsonRequest(url).method("PATCH", HttpRequest.BodyPublishers.ofString(body)).build())

    fun delete(url: String): String = send(request(url).DELETE().build())

    /**
     * Public so callers can extend the builder; no Authorization header is set when authHeader
     * returns null.
     */
    fun request(url: String): HttpRequest.Builder =
        HttpRequest.newBuilder(URI.create(url))
            .timeout(Duration.ofSeconds(timeoutSeconds))
            .also { builder -> config.authHeader()?.let { builder.header("Authorization", it) } }

    private fun jsonRequest(url: String): HttpRequest.Builder = request(url).header("Content-Type", "application/json")

    private fun send(request: HttpRequest): String {
        val response = try {
            http.send(request, HttpResponse.BodyHandlers.ofString())
        } catch (interrupted: InterruptedException) {
            // Catching the exception cleared the interrupt flag, so it is restored here for
            // callers further up the stack.
            Thread.currentThread().interrupt()
            throw IOException("Interrupted while contacting ${request.uri()}", interrupted)
        }
        // A 3xx status also counts as a failure here, e.g. 304 throws.
        if (response.statusCode() !in 200..299) {
            LOG.warn("Remote Jupyter ${request.method()} ${request.uri()} -> HTTP ${response.statusCode()}")
            throw RemoteHttpException(
                response.statusCode(),
                method = request.method(),
                uri = request.uri(),
                serverMessage = serverMessage(response.body()),
            )
        }
        return response.body()
    }

    private companion object {
        const val DEFAULT_TIMEOUT_S = 15L

        /** The human `message` a Jupyter server returns on a rejected call (`{"message":"..."}`), or null when the body isn't that shape. */
        fun serverMessage(body: String?): String? {
            if (body == null) return null
            // Parse errors are swallowed, so an HTML error page yields null, as does a blank or
            // non-string message.
            return runCatching {
                ((Json.parseToJsonElement(body) as? JsonObject)
                    ?.get("message") as? JsonPrimitive)?.takeIf { it.isString }?.content
            }.getOrNull()?.takeIf { it.isNotBlank() }
        }
    }
}
