// Stand-in for the IntelliJ Platform: the Kotlin helpers for EDT, read and write actions.
package com.intellij.openapi.application

fun invokeLater(modalityState: ModalityState? = null, runnable: () -> Unit) {
    ApplicationManager.getApplication().invokeLater(Runnable(runnable), modalityState ?: ModalityState.defaultModalityState())
}

fun <T> runWriteAction(runnable: () -> T): T = ApplicationManager.getApplication().runWriteAction(com.intellij.openapi.util.Computable(runnable))

fun <T> runReadAction(runnable: () -> T): T = ApplicationManager.getApplication().runReadAction(com.intellij.openapi.util.Computable(runnable))

/** Runs [action] once indexing is done; the stand-in host does not index, so it is always done. */
fun <T> smartReadActionBlocking(project: com.intellij.openapi.project.Project, action: () -> T): T = runReadAction(action)
