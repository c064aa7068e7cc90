package ru.sydevex.jupyter.ui

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile

import ru.sydevex.jupyter.ipynb.Output
import ru.sydevex.jupyter.kernel.CellRun
import ru.sydevex.jupyter.kernel.KernelManager
import ru.sydevex.jupyter.kernel.KernelSpec
import ru.sydevex.jupyter.kernel.ManagedJupyterServers
import ru.sydevex.jupyter.remote.RemoteKernelConnection
import ru.sydevex.jupyter.remote.RemoteKernelException
import ru.sydevex.jupyter.remote.RemoteKernelManager
import ru.sydevex.jupyter.settings.IdeManagedServerSettings

/**
 * Where a notebook's cells run — be it the local kernel or a remote one.
 */
internal sealed interface ExecutionTarget : RunningKernelHandle {
    /** Makes sure the kernel behind this target is usable. */
    fun ensureAlive()

    /**
     * Run [code]. The returned [CellRun] says whether it finished or was aborted — so a caller
     * can stop a Run-All. [timeoutMs] caps how long it may run (null = no cap); [hidden] marks a
     * run for callers that aren't watching a result.
     */
    fun execute(
        code: String,
        timeoutMs: Long? = null,
        hidden: Boolean = false,
        onInputRequest: ((prompt: String, isPassword: Boolean) -> String?)? = null,
        isCanceled: () -> Boolean = { false },
    ): CellRun

    /** Restart to a clean slate. */
    fun restart()

    companion object {
        /** True when [originalFile] is bound to a live remote kernel. */
        fun isRemote(project: Project, originalFile: VirtualFile): Boolean =
            RemoteKernelManager.getInstance(project).get(originalFile.url)?.isOpen == true

        /** Shown when a remote kernel's connection is lost and reconnecting fails. */
        private const val REMOTE_DISCONNECTED_MESSAGE =
            "This notebook is bound to a remote kernel that has disconnected, and reconnecting " +
                "failed.\nCheck the server is reachable, then pick it again — or switch to a " +
                "local interpreter — via the kernel selector (Run/Restart won't silently fall " +
                "back to the local kernel)."

        /** Shown when the remote kernel itself is gone server-side (shut down, culled). */
        private const val REMOTE_KERNEL_GONE_MESSAGE =
            "The remote kernel this notebook was bound to no longer exists on the server (it was " +
                "shut down, culled, or the server restarted).\nPick the server again in the kernel " +
                "selector to start a new kernel — or switch to a local interpreter."

        private fun remoteConnectFailedMessage(reason: String): String =
            "This notebook is from a Jupyter server, but connecting it to that server's kernel " +
                "failed:\n$reason\nPick a kernel in the kernel selector — the server again, or a " +
                "local interpreter (the cell is not run locally on its own)."

        /**
         * The target for [originalFile], **blocking** for a first-open binding so every entry point
         * sees the same thing: the opened binding (if it bound), else the IDE-managed lab server
         * when that is enabled for a local notebook, else a local session via [kernelSpec].
         * Null only when [kernelSpec] finds no interpreter. Must be
         * called off the EDT (it waits); [existing] is the EDT / go-to variant.
         *
         * @throws ru.sydevex.jupyter.remote.RemoteKernelException when the bound remote kernel is
         *   gone or can't be reconnected — the caller must abort the run rather than fall back to a
         *   local kernel (which has no access to the variables the code references). Other problems
         *   (no interpreter) return null.
         */
        fun resolve(project: Project, originalFile: VirtualFile, kernelSpec: () -> KernelSpec?): ExecutionTarget? {
            // A connect in flight (the opening dialog / a just-clicked run) is WAITED on, not
            // skipped — returning null here would fall through and spawn a local kernel, the
            // "the cell runs locally but can't see my variables" failure.
            val bind = RemoteKernelManager.getInstance(project)
                .awaitBinding(originalFile.url, PENDING_CONNECT_MS) { ProgressManager.checkCanceled() }
            // A failed connect aborts here rather than falling through to the managed lab or a
            // local kernel, and the dialog carries the reason the connection gave.
            if (bind is RemoteKernelManager.Await.Failed) {
                throw RemoteKernelException(remoteConnectFailedMessage(bind.message))
            }
            // A local notebook with the IDE-managed JupyterLab enabled runs on that server.
            val managedLab = originalFile.isInLocalFileSystem &&
                IdeManagedServerSettings.getInstance(project).usesJupyterLab
            (bind as? RemoteKernelManager.Await.Bound)?.connection?.let { r ->
                if (r.isOpen) {
                    // An open channel is reused as it is; no reconnect is tried, and neither the
                    // managed lab nor kernelSpec is consulted.
                    return RemoteExecutionTarget(r) // a live channel — run remotely
                }
                // The channel dropped mid-session. A managed lab server that is no longer
                // serving can't be reconnected to, so don't even try.
                val managedDead = ManagedLabBinding.isManaged(r) &&
                    ManagedJupyterServers.getInstance(project).pythonServing(r.baseUrl) == null
                // Bounded re-attach; blocks only while the connection is actually down.
                val reconnect = if (managedDead) RemoteKernelConnection.Reconnect.UNREACHABLE
                    else r.reconnect(RESOLVE_RECONNECT_MS)
                // Only CONNECTED keeps this connection. Every other outcome, including the
                // UNREACHABLE forced above for a managed server that no longer serves, goes on to
                // either the throw or a rebind.
                if (reconnect == RemoteKernelConnection.Reconnect.CONNECTED) {
                    return RemoteExecutionTarget(r)
                }
                // Any other outcome fails resolution rather than degrading silently to a local
                // kernel — except for a managed notebook under the IDE-managed lab setup.
                if (!ManagedLabBinding.isManaged(r) || !managedLab) {
                    // Reached when the binding isn't a managed one, or when it is but the managed
                    // lab doesn't apply now (the file isn't local or the setting is off). The
                    // kernel-gone message wins over the plain disconnect message.
                    throw RemoteKernelException(
                        if (r.isKernelGone) REMOTE_KERNEL_GONE_MESSAGE else REMOTE_DISCONNECTED_MESSAGE
                    )
                }
                // Managed: drop the stale binding and bind a fresh kernel on the managed server.
                RemoteKernelManager.getInstance(project).unbind(originalFile.url)
                // The stale binding is unbound before the new one is made, so the notebook's url
                // is left holding only the fresh kernel.
                return RemoteExecutionTarget(ManagedLabBinding.bind(project, originalFile))
            }
            // Reached only when the await produced no Bound connection. The managed lab then takes
            // precedence over a local interpreter, and kernelSpec is never called on this path.
            if (managedLab) {
                return RemoteExecutionTarget(ManagedLabBinding.bind(project, originalFile))
            }
            // kernelSpec is invoked lazily, only here. Its null becomes this method's null, which
            // callers treat as "no interpreter".
            return kernelSpec()?.let { LocalExecutionTarget(project, originalFile, it) }
        }

        /**
         * Shared resolve-or-dialog helper. Catches [RemoteKernelException] (thrown when the bound
         * remote kernel is gone or unreachable) and surfaces it as an error dialog — the caller
         * never sees the exception. Returns null when no interpreter or no usable kernel could be
         * set up, keeping call sites correct with a plain `?: return`.
         * Off-EDT only — [resolve] waits for an in-flight connect.
         */
        fun resolveOrReport(
            project: Project,
            originalFile: VirtualFile,
            title: String,
            noInterpreterMessage: String,
            kernelSpec: () -> KernelSpec?,
        ): ExecutionTarget? {
            val target = try {
                resolve(project, originalFile, kernelSpec)
            } catch (e: RemoteKernelException) {
                // This runs off the EDT, so the dialog is posted with invokeLater. The method
                // returns null at once without waiting for the dialog to close.
                ApplicationManager.getApplication().invokeLater {
                    Messages.showErrorDialog(project, e.message ?: REMOTE_DISCONNECTED_MESSAGE, title)
                }
                return null
            }
            // Remote failures have already returned above, so a null here can only mean no
            // interpreter was found.
            if (target == null) {
                ApplicationManager.getApplication().invokeLater {
                    Messages.showErrorDialog(project, noInterpreterMessage, title)
                }
            }
            // A non-null target is returned with no dialog shown.
            return target
        }

        /** The open/spawned target for [originalFile], or null when there isn't one. Never builds a kernel. */
        fun existing(project: Project, originalFile: VirtualFile): RunningKernelHandle? {
            // An open remote connection wins over any local kernel. Wrapping it starts nothing,
            // which keeps this method from ever building a kernel.
            remoteFor(project, originalFile)?.let { return RemoteExecutionTarget(it) }
            return KernelManager.getInstance(project).get(originalFile)?.let { LocalRunningKernelHandle(it) }
        }

        // A closed connection counts as none, so existing falls through to the local kernel
        // manager.
        private fun remoteFor(project: Project, originalFile: VirtualFile): RemoteKernelConnection? =
            RemoteKernelManager.getInstance(project).get(originalFile.url)?.takeIf { it.isOpen }

        /** A run outcome from a remote run's outputs; null outputs mean the run was aborted. */
        internal fun toCellRun(outputs: List<Output>?, executionCount: Int): CellRun =
            if (outputs != null) CellRun.Done(outputs, executionCount)
            else CellRun.Aborted(REMOTE_ABORT_MESSAGE)

        // Returned through toCellRun whenever a remote run reports null outputs.
        private const val REMOTE_ABORT_MESSAGE =
            "The remote kernel stopped responding before the cell finished."

        /** Bounded — never hang a run on a server that stopped talking. */
        private const val PENDING_CONNECT_MS = 120_000L

        /** Bounded re-attach of a channel that dropped mid-session. */
        private const val RESOLVE_RECONNECT_MS = 15_000L
    }
}
