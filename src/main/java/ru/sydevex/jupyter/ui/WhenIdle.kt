package ru.sydevex.jupyter.ui

import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.AppExecutorUtil
import java.util.concurrent.TimeUnit

/**
 * Defers work until the IDE has been idle (no input) for at least [IDLE_MS]. The action runs on
 * the EDT; while the IDE is still busy the attempt is rescheduled for when the idle time could
 * reach the threshold.
 */
object WhenIdle {
    /**
     * Ten seconds without input before deferred work may run.
     */
    const val IDLE_MS = 10_000L

    fun idleMs(): Long = IdeEventQueue.getInstance().getIdleTime()

    fun run(project: Project, action: () -> Unit) = later(project) { attempt(project, action) }

    private fun attempt(project: Project, action: () -> Unit) {
        val idle = idleMs()
        // When busy, wait out the remaining gap plus 100 ms slack (idle 3000 gives a retry after
        // 7100 ms), then re-check on the EDT, since new input resets idle time.
        if (idle >= IDLE_MS) action()
        else AppExecutorUtil.getAppScheduledExecutorService().schedule(
            { later(project) { attempt(project, action) } }, IDLE_MS - idle + 100, TimeUnit.MILLISECONDS)
    }

    /**
     * Dropped once the project is disposed, which also ends the retry chain.
     */
    private fun later(project: Project, block: () -> Unit) =
        ApplicationManager.getApplication().invokeLater(block, ModalityState.nonModal(), project.disposed)
}
