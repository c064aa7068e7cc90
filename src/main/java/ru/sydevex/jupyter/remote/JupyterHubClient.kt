package ru.sydevex.jupyter.remote

import com.intellij.openapi.diagnostic.Logger
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.time.Duration

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

import ru.sydevex.jupyter.settings.RemoteServerConfig

/**
 * Talks to the JupyterHub REST API over any [HttpClient] (proxy-aware via [RemoteHttpClients]).
 * All calls are blocking.
 *
 * The point of this client is: given **only a JupyterHub URL + token**, turn that into the
 * per-user single-user server URL the rest of the plugin already knows how to use. It does this by
 * calling `GET /hub/api/user` (which both validates the token and describes this user's server),
 * and — if the server is not running — `POST /hub/api/users/{user}/server` to start it, then
 * polling until it is ready. After that the result is a normal [RemoteServerConfig] (base URL +
 * the *same* token + IDE-proxy flag).
 */
class JupyterHubClient(
    private val hubBaseUrl: String,
    private val token: String,
    private val useIdeProxy: Boolean = false,
    private val http: HttpClient = newHttpClient(useIdeProxy),
) {

    /** Result of resolving a hub into a usable single-user server. */
    sealed interface Resolve {
        data class Ok(val singleUserConfig: RemoteServerConfig) : Resolve
        /**
         * status is null when the hub could not be reached, or when it answered 2xx with a body
         * that did not parse.
         */
        data class Error(val message: String, val status: Int? = null) : Resolve
        data object Cancelled : Resolve
    }

    /** Result of resolving the credentials used to authenticate to a hub. */
    sealed interface TokenResult {
        /** [token] is a working Hub API token. [minted] is true if a fresh one was minted from creds. */
        data class Ok(val token: String, val minted: Boolean) : TokenResult
        data class Failed(val message: String) : TokenResult
    }

    private val apiBase: String = hubBaseUrl.trimEnd('/') + "/hub/api"
    private val userUrl: String = "$apiBase/user"
    private fun usersUrl(user: String): String =
        apiBase + "/users/" + URLEncoder.encode(user, StandardCharsets.UTF_8).replace("+", "%20")

    /**
     * Resolve+ensure. See class KDoc.
     *
     * Returns [Resolve.Cancelled] as soon as [isCanceled] turns true — checked before the first request
     * and between the spawn-poll sleeps, so a user who aborts the connect stops the
     * remaining hub calls promptly instead of running to completion.
     */
    fun resolveSingleUserServer(
        spawnTimeoutMs: Long = 90_000,
        pollIntervalMs: Long = 1500,
        isCanceled: () -> Boolean = { false },
    ): Resolve {
        if (isCanceled()) return Resolve.Cancelled
        val first = get(userUrl)
        val body = when (first) {
            is HubReply.Body -> first.text
            is HubReply.Status -> return Resolve.Error(
                if (first.code == 401 || first.code == 403)
                    "JupyterHub rejected the token (HTTP ${first.code}). Check it is a valid Hub API token for this hub."
                else
                    "JupyterHub answered HTTP ${first.code} to /hub/api/user. Check the URL points at the hub root.",
                first.code,
            )
            HubReply.Unreachable -> return Resolve.Error(
                "Could not reach the JupyterHub API at $hubBaseUrl. " +
                    "Check the URL points at the hub root and the hub is running.",
            )
        }

        var info = JupyterHubParser.parseUser(body)
            ?: return Resolve.Error("JupyterHub at $hubBaseUrl answered /hub/api/user with an unexpected response.")

        // A pending spawn is not started again; the loop only waits for it.
        if (!info.ready) {
            // Start the default server unless one is already pending.
            if (!info.pending && !startServer(info.userName)) {
                return Resolve.Error(
                    "JupyterHub rejected the spawn request for '${info.userName}' (see idea.log / the hub log for the HTTP status). " +
                        "The hub could not start the user's server.",
                )
            }
            // Poll until ready.
            val deadline = System.currentTimeMillis() + spawnTimeoutMs
            // With the defaults, 90_000 ms / 1500 ms gives about 60 polls. Cancellation is checked
            // before each sleep, so an abort waits at most one poll interval plus a request
            // timeout.
            while (!info.ready && System.currentTimeMillis() < deadline) {
                if (isCanceled()) return Resolve.Cancelled
                Thread.sleep(pollIntervalMs)
                // Polls the per-user URL by name. A failed or unparseable poll keeps the previous
                // info, so one transient error does not end the wait; only the deadline or
                // cancellation does.
                info = getUser(usersUrl(info.userName)) ?: info
            }
            if (!info.ready) {
                // Integer division truncates the timeout in the message, so 1500 ms is reported as
                // 1s.
                return Resolve.Error(
                    "The JupyterHub server for '${info.userName}' did not become ready within ${spawnTimeoutMs / 1000}s. " +
                        "Try again, or start it from the Hub web UI first.",
                )
            }
        }

        val singleUserUrl = JupyterHubParser.singleUserBase(hubBaseUrl, info.urlPath, info.userName)
        // The single-user server receives the same token that authenticated to the hub.
        return Resolve.Ok(RemoteServerConfig(singleUserUrl, token, useIdeProxy))
    }

    // --- internals ----------------------------------------------------------------------

    private fun getUser(url: String): HubUserServer? {
        // Non-2xx replies, unreachable hosts and unparseable bodies all collapse to null here.
        val body = (get(url) as? HubReply.Body)?.text ?: return null
        return JupyterHubParser.parseUser(body)
    }

    /** POST `/hub/api/users/{user}/server` to start the user's default server. */
    private fun startServer(userName: String): Boolean {
        val url = "${usersUrl(userName)}/server"
        val req = request(url).POST(HttpRequest.BodyPublishers.noBody()).build()
        return try {
            val code = http.send(req, HttpResponse.BodyHandlers.ofString()).statusCode()
            // A 400 counts as accepted because the hub may already be running or starting this
            // server. The poll below decides readiness either way, so treating 400 as failure
            // would abort a connect that is already under way.
            val ok = code == 201 || code == 202 || code == 400 // ok / pending spawn / already running
            if (!ok) LOG.warn("JupyterHub spawn ${req.uri()} -> HTTP $code")
            ok
        } catch (e: IOException) {
            LOG.warn("JupyterHub spawn ${req.uri()} failed: ${e.javaClass.simpleName}: ${e.message}")
            false
        }
    }

    private fun get(url: String): HubReply {
        val req = request(url).GET().build()
        return try {
            val resp = http.send(req, HttpResponse.BodyHandlers.ofString())
            // Any 2xx counts as success; every other status is logged and returned as a Status
            // reply.
            if (resp.statusCode() in 200..299) HubReply.Body(resp.body())
            else {
                LOG.warn("JupyterHub ${req.method()} ${req.uri()} -> HTTP ${resp.statusCode()}")
                HubReply.Status(resp.statusCode())
            }
        } catch (e: IOException) {
            LOG.warn("JupyterHub ${req.method()} ${req.uri()} failed: ${e.javaClass.simpleName}: ${e.message}")
            HubReply.Unreachable
        }
    }

    private fun request(url: String): HttpRequest.Builder =
        HttpRequest.newBuilder(URI.create(url))
            .timeout(Duration.ofSeconds(15))
            .apply {
                // A blank token sends no Authorization header at all, rather than an empty "token
                // " value.
                if (token.isNotBlank()) header("Authorization", "token $token")
            }

    private sealed interface HubReply {
        data class Body(val text: String) : HubReply
        data class Status(val code: Int) : HubReply
        data object Unreachable : HubReply
    }

    /**
     * Is the configured [token] currently a working Hub API token for this hub? One cheap GET (no
     * spawn, no polling) — used to decide, without the full [resolveSingleUserServer] round-trip,
     * whether the stored token must be re-obtained (and so whether sign-in credentials are needed).
     */
    fun isAuthorized(): Boolean = getUser(userUrl) != null

    /**
     * Mint an API token for [username] via JupyterHub's `POST users/{user}/tokens` with
     * `auth = {username,password}`. Returns the new token, or null if the request was rejected or failed.
     */
    fun mintToken(username: String, password: String, note: String = "OpenIDE Jupyter plugin"): String? {
        val body = buildJsonObject {
            // The JSON builder escapes quotes and backslashes in the password, so any characters
            // survive intact.
            putJsonObject("auth") { put("username", username); put("password", password) }
            put("note", note)
        }.toString()
        val req = request("${usersUrl(username)}/tokens")
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body))
            .build()
        return try {
            val resp = http.send(req, HttpResponse.BodyHandlers.ofString())
            if (resp.statusCode() in 200..299) JupyterHubParser.parseMintedToken(resp.body())
            else {
                LOG.warn("JupyterHub mint ${req.uri()} -> HTTP ${resp.statusCode()}")
                null
            }
        } catch (e: IOException) {
            LOG.warn("JupyterHub mint ${req.uri()} failed: ${e.javaClass.simpleName}: ${e.message}")
            null
        }
    }

    companion object {
        /**
         * Logger for this class, keyed to JupyterHubClient.
         */
        private val LOG = Logger.getInstance(JupyterHubClient::class.java)

        fun newHttpClient(useIdeProxy: Boolean = false): HttpClient = RemoteHttpClients.newClient(useIdeProxy)

        /**
         * Decide which token authenticates to [baseUrl]. If [token] is set and (when [username]+[password]
         * are also set) verifies against the hub, use it as-is. Otherwise mint a fresh
         * token from the credentials; on success it is [TokenResult.Ok.minted]. Blocking — call off the EDT.
         */
        fun resolveToken(
            baseUrl: String,
            token: String,
            username: String,
            password: String,
            http: HttpClient,
        ): TokenResult {
            // Both username and password must be non-blank; one alone counts as no credentials.
            val haveCreds = username.isNotBlank() && password.isNotBlank()
            // Without both credentials, a non-blank token is returned unverified. With both, the
            // token is verified first, and a rejected token falls through to minting.
            if (token.isNotBlank() && (!haveCreds || JupyterHubClient(baseUrl, token, http = http).isAuthorized())) {
                return TokenResult.Ok(token, minted = false)
            }
            if (!haveCreds) {
                return TokenResult.Failed("No credentials for this JupyterHub. Set a Token, or a Username + Password to sign in.")
            }
            // The empty token makes request() omit the Authorization header, so the hub
            // authenticates this call only by the username and password in the body.
            val minted = JupyterHubClient(baseUrl, "", http = http).mintToken(username, password)
                ?: return TokenResult.Failed(
                    "JupyterHub rejected the sign-in for '$username'. Check the username/password — and that the hub uses a password authenticator (OAuth/SSO can't sign in this way; use a Token).",
                )
            return TokenResult.Ok(minted, minted = true)
        }
    }
}
