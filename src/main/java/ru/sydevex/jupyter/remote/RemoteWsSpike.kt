/*
 * Opens a kernel's channels WebSocket, sending the Authorization header when the config supplies
 * one, then sends one kernel_info_request and blocks until a text message naming kernel_info_reply
 * arrives. The listener reassembles fragmented text and completes a future that the calling thread
 * waits on. Once connected, any failure or timeout yields null, and a close frame is attempted
 * either way.
 */
package ru.sydevex.jupyter.remote

import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.TimeUnit

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import ru.sydevex.jupyter.settings.RemoteServerConfig

/**
 * Spike: opens a kernel's channels WebSocket and round-trips a `kernel_info_request`.
 */
object RemoteWsSpike {

  /** Connects the channels WS, sends kernel_info_request, returns the matching reply JSON (or null). */
  fun kernelInfoRoundTrip(config: RemoteServerConfig, kernelId: String, timeoutMs: Long = 8_000): String? {
    val http = HttpClient.newHttpClient()
    val replyFuture = CompletableFuture<String>()

    val builder = http.newWebSocketBuilder()
    config.authHeader()?.let { builder.header("Authorization", it) }

    val listener = object : WebSocket.Listener {
      // Holds fragments until a part with last=true ends the message, then is cleared for the next
      // one.
      private val sb = StringBuilder()

      override fun onOpen(webSocket: WebSocket) {
        // The WebSocket delivers nothing until demand is requested, so each callback asks for
        // exactly one more message.
        webSocket.request(1)
      }

      override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
        sb.append(data)
        if (last) {
          val msg = sb.toString()
          sb.setLength(0)
          // Matched by substring, so all other messages are dropped; later matches cannot change
          // an already completed future.
          if (msg.contains("\"kernel_info_reply\"")) replyFuture.complete(msg)
        }
        webSocket.request(1)
        return null
      }

      override fun onError(webSocket: WebSocket, error: Throwable) {
        replyFuture.completeExceptionally(error)
      }
    }

    // The connect wait and the reply wait each use timeoutMs, so the worst case is about twice
    // that; a failed connect throws instead of returning null.
    val ws = builder.buildAsync(URI.create(config.channelsWsUrl(kernelId)), listener).get(timeoutMs, TimeUnit.MILLISECONDS)
    return try {
      ws.sendText(kernelInfoRequest(), true)
      replyFuture.get(timeoutMs, TimeUnit.MILLISECONDS)
    } catch (_: Exception) {
      null
    } finally {
      runCatching { ws.sendClose(WebSocket.NORMAL_CLOSURE, "done") }
    }
  }

  /**
   * Fresh msg_id and session UUIDs each call; the channel field routes the message to shell over
   * the shared socket.
   */
  fun kernelInfoRequest(): String = buildJsonObject {
    put("header", buildJsonObject {
      put("msg_id", UUID.randomUUID().toString())
      put("session", UUID.randomUUID().toString())
      put("username", "openide")
      put("msg_type", "kernel_info_request")
      put("version", "5.4")
      put("date", Instant.now().toString())
    })
    put("parent_header", JsonObject(emptyMap()))
    put("metadata", JsonObject(emptyMap()))
    put("content", JsonObject(emptyMap()))
    put("channel", "shell")
  }.toString()
}
