// Stand-in for the IntelliJ Platform: background tasks on pooled threads (callbacks on the EDT), synchronous
// processes on the calling thread, each with its own indicator; the launcher prints when a task starts and ends.
package com.intellij.openapi.progress.impl

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.HostQuestions
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.ThrowableComputable
import java.util.concurrent.CopyOnWriteArrayList

class ProgressManagerImpl : ProgressManager() {
    private val current = ThreadLocal<ProgressIndicator?>()

    /** The indicators of background tasks that are running now. */
    val running = CopyOnWriteArrayList<Pair<Task, ProgressIndicator>>()

    override fun getProgressIndicator(): ProgressIndicator? = current.get()

    override fun run(task: Task) {
        val indicator = EmptyProgressIndicator()
        val app = ApplicationManager.getApplication()
        val body = {
            HostQuestions.out.println("[task] ${task.title}: started")
            indicator.start()
            running.add(task to indicator)
            val result = runCatching { withIndicator(indicator) { task.run(indicator) } }
            indicator.stop()
            running.removeIf { it.first === task }
            HostQuestions.out.println("[task] ${task.title}: ${if (indicator.isCanceled || result.exceptionOrNull() is ProcessCanceledException) "cancelled" else if (result.isFailure) "failed" else "finished"}")
            app.invokeLater {
                try {
                    val error = result.exceptionOrNull()
                    when {
                        error is ProcessCanceledException || indicator.isCanceled -> task.onCancel()
                        error != null -> task.onThrowable(error)
                        else -> task.onSuccess()
                    }
                } finally {
                    task.onFinished()
                }
            }
        }
        // In this stub a task that is not Backgroundable runs on the calling thread with no
        // progress window; IntelliJ runs it on a background thread under a modal progress dialog.
        if (task is Task.Backgroundable) app.executeOnPooledThread(Runnable { body() }) else body()
    }

    private fun <T> withIndicator(indicator: ProgressIndicator?, body: () -> T): T {
        val previous = current.get()
        current.set(indicator)
        try {
            return body()
        } finally {
            current.set(previous)
        }
    }

    override fun runProcess(process: Runnable, indicator: ProgressIndicator?) = withIndicator(indicator ?: EmptyProgressIndicator()) { process.run() }

    override fun <T> runProcess(process: Computable<T>, indicator: ProgressIndicator?): T =
        withIndicator(indicator ?: EmptyProgressIndicator()) { process.compute() }

    override fun <T, E : Exception> runProcessWithProgressSynchronously(
        process: ThrowableComputable<T, E>, progressTitle: String, canBeCanceled: Boolean, project: Project?,
    ): T {
        HostQuestions.out.println("[progress] $progressTitle")
        // This stub ignores canBeCanceled and project and runs on the calling thread, where
        // IntelliJ runs the process on a background thread under a modal progress dialog.
        return withIndicator(EmptyProgressIndicator().apply { start() }) { process.compute() }
    }
}
