package ru.sydevex.jupyter.remote

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Pure parsing of JupyterHub REST responses.
 */
internal object JupyterHubParser {
    private val JSON = Json { ignoreUnknownKeys = true }

    /**
     * Parses a JupyterHub user payload.
     *
     * Handles both shapes: the flat `{"server": "<url>", "pending": "<state>"|null}` and the
     * named-servers `{"servers": {"": {"ready": bool, "pending": str|null, "url": str|null}}}`.
     * Returns null when the payload is unparseable or carries no user name.
     */
    fun parseUser(json: String): HubUserServer? {
        // Malformed JSON or a non-object root yields null instead of throwing.
        val root = runCatching { JSON.parseToJsonElement(json).jsonObject }.getOrNull() ?: return null
        val name = root["name"]?.jsonPrimitive?.contentOrNull ?: return null
        val serversMap = root["servers"] as? JsonObject
        // The empty-string key is the default server; when present, it wins over the flat fields.
        val default = serversMap?.get("")?.jsonObject
        if (default != null) {
            val ready = default["ready"]?.jsonPrimitive?.booleanOrNull ?: false
            val pendingState = default["pending"]?.jsonPrimitive?.contentOrNull
            // A JSON null has no content, and the literal string "null" also counts as not
            // pending.
            val pending = pendingState != null && pendingState != "null"
            val url = default["url"]?.jsonPrimitive?.contentOrNull
            return HubUserServer(name, ready, pending, url)
        }
        val serverUrl = root["server"]?.jsonPrimitive?.contentOrNull
        val pendingState = root["pending"]?.jsonPrimitive?.contentOrNull
        val pending = pendingState != null && pendingState != "null"
        // In the flat shape, ready means a URL is reported and no spawn is pending.
        return HubUserServer(name, ready = serverUrl != null && !pending, pending = pending, urlPath = serverUrl)
    }

    /**
     * The single-user base URL. Prefers the URL JupyterHub reports ([urlPath]); falls back to the
     * conventional `/user/<name>/` when it is absent or blank. An absolute URL is used as is.
     */
    fun singleUserBase(hubBaseUrl: String, urlPath: String?, userName: String): String {
        val path = urlPath?.takeIf { it.isNotBlank() } ?: "/user/$userName/"
        return if (path.startsWith("http://") || path.startsWith("https://")) {
            path.trimEnd('/')
        } else {
            "${hubBaseUrl.trimEnd('/')}/${path.trim('/')}"
        }
    }

    /**
     * Extracts the `token` field from a token-minting response. Returns null when the payload is
     * unparseable or carries no token.
     */
    fun parseMintedToken(json: String): String? {
        val root = runCatching { JSON.parseToJsonElement(json).jsonObject }.getOrNull() ?: return null
        // A blank token is treated as absent.
        return root["token"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
    }
}
