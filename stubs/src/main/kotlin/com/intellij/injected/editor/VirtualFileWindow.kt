// Stand-in for the IntelliJ Platform: an injected fragment's file and document, mapped onto its host's. The stand-in
// builds no injected PSI (it has no Python parser), so nothing makes these.
package com.intellij.injected.editor

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiLanguageInjectionHost

interface VirtualFileWindow {
    val delegate: VirtualFile
    val documentWindow: DocumentWindow
    val injectionHost: PsiLanguageInjectionHost
}

interface DocumentWindow {
    fun injectedToHost(injectedOffset: Int): Int
}
