/*
 * Hands each caller a fresh LsRepo built from the system property, so a changed address takes
 * effect on the next request.
 */
package ru.sydevex.license.checker.licensing.api

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/**
 * The client of the licence server, whose address is the [SERVER_URL_PROPERTY] setting (this
 * machine by default).
 */
@Service(Service.Level.APP)
class LsService {

    /**
     * Runs [request] on the calling thread and returns its answer. No checked exceptions are
     * declared, but an unreachable server throws an IOException.
     */
    fun <T> requestToLsBlocking(request: (LsRepo) -> T): T = request(LsRepo(System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL)))

    companion object {
        // Read on every requestToLsBlocking call; when it is unset, the local default below is
        // used.
        const val SERVER_URL_PROPERTY = "openide.license.server.url"
        private const val DEFAULT_SERVER_URL = "http://127.0.0.1:8765"

        @JvmStatic
        fun getInstance(): LsService = service()
    }
}
