// Stand-in for the IntelliJ Platform: the Kotlin helpers for EDT, read and write actions.
package com.intellij.openapi.application

fun invokeLater(modalityState: ModalityState? = null, runnable: () -> Unit) {
    ApplicationManager.getApplication().invokeLater(Runnable(runnable), modalityState ?: ModalityState.defaultModalityState())
}

fun <T> runWriteAction(runnable: () -> T): T = ApplicationManager.getApplication().runWriteAction(com.intellij.openapi.util.Computable(runnable))

fun <T> runReadAction(runnable: () -> T): T = ApplicationManager.getApplication().runReadAction(com.intellij.openapi.util.Computable(runnable))
