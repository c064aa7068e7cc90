package ru.sydevex.jupyter.remote

import java.io.IOException
import java.net.URI

/**
 * A Jupyter server answered [method] [uri] with the non-2xx [status]; [serverMessage] is the
 * server's own `message`, when it gave one.
 */
class RemoteHttpException(
    val status: Int,
    val method: String,
    val uri: URI,
    val serverMessage: String?,
) : IOException("$method ${uri.path} answered HTTP $status" + (serverMessage?.let { ": $it" } ?: "")) {

    /** The server refused the token (401 or 403). */
    val isAuthRejected: Boolean get() = status == 401 || status == 403
}
