/*
 * Runs notebook cells on a local kernel that KernelManager keeps per file. ensureAlive and restart
 * store the session they get as the pinned one. execute refuses to run if the pinned session is
 * dead or is no longer the manager's session for the file. Without a pin, each execute starts a
 * session or reuses the current one. isAlive and isBusy read the pinned session first and fall
 * back to the manager's current session.
 */
package ru.sydevex.jupyter.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import ru.sydevex.jupyter.kernel.CellRun
import ru.sydevex.jupyter.kernel.KernelManager
import ru.sydevex.jupyter.kernel.KernelSpec
import ru.sydevex.jupyter.kernel.NotebookKernelSession

/**
 * The local-cell-runner's [ExecutionTarget], backed by [KernelManager]. The session returned by
 * [ensureAlive] or [restart] is pinned; a run on a pinned session that died or was replaced is aborted.
 */
internal class LocalExecutionTarget(
    private val project: Project,
    private val file: VirtualFile,
    private val spec: KernelSpec,
) : ExecutionTarget {

    private val manager get() = KernelManager.getInstance(project)

    private var pinnedSession: NotebookKernelSession? = null

    override val isAlive: Boolean
        get() = (pinnedSession ?: manager.get(file))?.isAlive ?: false

    override val isBusy: Boolean
        get() = (pinnedSession ?: manager.get(file))?.isBusy ?: false

    override fun ensureAlive() {
        pinnedSession = manager.getOrStart(file, spec)
    }

    override fun execute(
        code: String,
        timeoutMs: Long?,
        hidden: Boolean,
        onInputRequest: ((prompt: String, isPassword: Boolean) -> String?)?,
        isCanceled: () -> Boolean,
    ): CellRun {
        val session = pinnedSession
        if (session != null) {
            // The check compares identity: a restart elsewhere replaces the manager's session, so
            // the pinned one is stale even while it is still alive.
            if (!session.isAlive || manager.get(file) !== session) {
                return CellRun.Aborted("The kernel stopped during the run.")
            }
            return session.executeBlocking(code, timeoutMs, hidden, onInputRequest, isCanceled)
        }
        return manager.getOrStart(file, spec)
            .executeBlocking(code, timeoutMs, hidden, onInputRequest, isCanceled)
    }

    override fun interrupt() {
        // The interrupt goes to the manager's current session, not the pinned one, and does
        // nothing if there is none.
        manager.get(file)?.interrupt()
    }

    override fun restart() {
        pinnedSession = manager.restart(file, spec)
    }
}
