package ru.sydevex.jupyter.debug

import java.util.WeakHashMap

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first

import ru.sydevex.jupyter.kernel.NotebookKernelSession
import ru.sydevex.jupyter.remote.RemoteKernelConnection
import ru.sydevex.jupyter.wire.JupyterMessage

/**
 * Abstraction over the kernel a debug session talks to, for both local Run sessions and
 * remote debug attaches. For local sessions it forwards to the existing
 * [NotebookKernelSession]; for remote it forwards to the [RemoteKernelConnection].
 */
interface DebugKernel {
    /** Shared DAP client for this kernel. */
    val debugClient: KernelDebugClient

    /** Kernel iopub stream. */
    val iopub: SharedFlow<JupyterMessage>

    /** Submits code to the kernel for execution. */
    fun executeRequest(code: String): String

    /** Suspends until the kernel is gone. */
    suspend fun awaitDeath()

    /** Hook for the local debug-running flag; no-op for remote. */
    fun setDebugRunning(running: Boolean)

    /** Local run/debug kernel. */
    class Local(private val session: NotebookKernelSession) : DebugKernel {
        // Each read goes through the shared per-session cache, so repeated reads return the same
        // client.
        override val debugClient: KernelDebugClient get() = KernelDebugClients.forSession(session)
        override val iopub: SharedFlow<JupyterMessage> get() = session.client.iopub
        override fun executeRequest(code: String): String = session.client.executeRequest(code)
        override suspend fun awaitDeath() {
            // Suspends until isDead emits true; earlier false emissions are skipped.
            session.client.isDead.first { it }
        }
        override fun setDebugRunning(running: Boolean) { session.debugRunning = running }

        /** Whether the session reports debugger support. */
        val supportsDebuggerByKernelInfo: Boolean get() = session.debuggerSupported
    }

    /** Remote (attach) kernel. */
    class Remote(private val connection: RemoteKernelConnection) : DebugKernel {
        override val debugClient: KernelDebugClient get() = clientFor(connection)
        override val iopub: SharedFlow<JupyterMessage> get() = connection.iopub
        override fun executeRequest(code: String): String = connection.executeRequest(code)
        /**
         * Death is noticed up to one second late; cancelling the caller stops the loop at delay.
         */
        override suspend fun awaitDeath() {
            // Poll the connection's own death flag once a second.
            while (!connection.isKernelGone) delay(1_000)
        }
        /**
         * Remote kernels have no debug-running flag to update.
         */
        override fun setDebugRunning(running: Boolean) {}

        private companion object {
            /**
             * WeakHashMap is not thread-safe on its own, so every access holds this map's lock.
             */
            private val clients = WeakHashMap<RemoteKernelConnection, KernelDebugClient>()

            /** One shared DAP client per connection. */
            fun clientFor(connection: RemoteKernelConnection): KernelDebugClient =
                synchronized(clients) {
                    // Holding the lock across getOrPut means concurrent first calls for one
                    // connection create only one client.
                    clients.getOrPut(connection) {
                        KernelDebugClient(connection::controlRequest, connection.iopub)
                    }
                }
        }
    }
}
