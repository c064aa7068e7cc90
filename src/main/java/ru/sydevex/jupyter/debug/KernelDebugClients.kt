/*
 * Caches one KernelDebugClient per NotebookKernelSession, built from the session client's control
 * requests and iopub stream, so repeated lookups for a session return the same client.
 */
package ru.sydevex.jupyter.debug

import java.util.WeakHashMap

import ru.sydevex.jupyter.kernel.NotebookKernelSession

/** One shared DAP client per kernel session. */
object KernelDebugClients {
    /**
     * Sessions are held as weak keys, so the map itself does not keep a session alive.
     */
    private val bySession = WeakHashMap<NotebookKernelSession, KernelDebugClient>()

    /**
     * Locking the map makes the lookup and insert one step, so concurrent first calls for a
     * session cannot build two clients.
     */
    fun forSession(session: NotebookKernelSession): KernelDebugClient = synchronized(bySession) {
        bySession.getOrPut(session) {
            KernelDebugClient(session.client::controlRequest, session.client.iopub)
        }
    }
}
