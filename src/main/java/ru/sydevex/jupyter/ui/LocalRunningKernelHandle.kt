/*
 * Adapts a local kernel session to RunningKernelHandle, reading liveness and busy state live and
 * forwarding interrupts to the session.
 */
package ru.sydevex.jupyter.ui

import ru.sydevex.jupyter.kernel.NotebookKernelSession

internal class LocalRunningKernelHandle(private val session: NotebookKernelSession) : RunningKernelHandle {
    override val isAlive: Boolean get() = session.isAlive
    override val isBusy: Boolean get() = session.isBusy
    override fun interrupt() { session.interrupt() }
}
