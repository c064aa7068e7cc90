/*
 * Runs an operation under a modal progress dialog, blocking until it returns, and hands its result
 * back to the caller.
 */
package ru.sydevex.license.checker.util

import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project

object TaskUtils {

    /**
     * Generates Java overloads so Java callers may leave out the project and the cancel flag.
     */
    @JvmOverloads
    fun <T : Any?> executeSync(
        progressTitle: String,
        project: Project? = null,
        canBeCancelled: Boolean = false,
        operation: () -> T
    ): T = ProgressManager.getInstance().runProcessWithProgressSynchronously<T, Exception>(
        {
            operation()
        },
        progressTitle,
        canBeCancelled,
        project
    )

}
