// Stand-in for the IntelliJ Platform: a project's indexing ("dumb") mode; the stand-in host never indexes, so it is always smart.
package com.intellij.openapi.project

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.util.Condition

@Service(Service.Level.PROJECT)
class DumbService(private val project: Project) {
    /** Runs [runnable] on the EDT once the project is smart, unless the project has been disposed by then. */
    fun smartInvokeLater(runnable: Runnable) {
        ApplicationManager.getApplication().invokeLater(runnable, Condition<Any?> { project.isDisposed })
    }

    /** Runs [computable] in a read action once the project is smart (at once: it always is). */
    fun <T> runReadActionInSmartMode(computable: com.intellij.openapi.util.Computable<T>): T =
        ApplicationManager.getApplication().runReadAction(computable)

    companion object {
        @JvmStatic
        fun getInstance(project: Project): DumbService = project.getService(DumbService::class.java)
    }
}
