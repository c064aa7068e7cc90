// Stand-in for the IntelliJ Platform: finds the host of injected PSI.
package com.intellij.lang.injection

import com.intellij.injected.editor.VirtualFileWindow
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiLanguageInjectionHost

class InjectedLanguageManager private constructor(val project: Project) {
    /** The host [element] was injected into; null for an element of an ordinary file. */
    fun getInjectionHost(element: PsiElement): PsiLanguageInjectionHost? =
        (element.containingFile?.virtualFile as? VirtualFileWindow)?.injectionHost

    /** The file of [element], or for injected PSI the file of its host (repeatedly). */
    fun getTopLevelFile(element: PsiElement): PsiFile? {
        var file = element.containingFile ?: return null
        while (true) file = getInjectionHost(file)?.containingFile ?: return file
    }

    companion object {
        /**
         * Makes a new manager each call, unlike the IntelliJ Platform, which returns the project's
         * one service.
         */
        @JvmStatic
        fun getInstance(project: Project): InjectedLanguageManager = InjectedLanguageManager(project)
    }
}
