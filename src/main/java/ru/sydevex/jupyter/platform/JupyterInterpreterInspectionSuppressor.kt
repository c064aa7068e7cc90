/*
 * Suppresses the Python interpreter inspection for elements injected into a Jupyter Python host
 * element, and offers no suppress quick fixes.
 */
package ru.sydevex.jupyter.platform

import com.intellij.codeInspection.InspectionSuppressor
import com.intellij.codeInspection.SuppressQuickFix
import com.intellij.lang.injection.InjectedLanguageManager
import com.intellij.psi.PsiElement

/**
 * Глушит инспекцию интерпретатора Python для injected-элементов, чей хост —
 * [JupyterPythonHostElement].
 */
internal class JupyterInterpreterInspectionSuppressor : InspectionSuppressor {

    /**
     * Any other tool ID returns false at once; for these two IDs suppression holds only when the
     * injection host is a JupyterPythonHostElement, and a null host fails that check.
     */
    override fun isSuppressedFor(element: PsiElement, toolId: String): Boolean {
        if (toolId != "PyInterpreterInspection" && toolId != "PyInterpreter") return false
        val host = InjectedLanguageManager.getInstance(element.project)
            .getInjectionHost(element)
        return host is JupyterPythonHostElement
    }

    /**
     * An empty array means no suppress actions are offered for this suppressor.
     */
    override fun getSuppressActions(element: PsiElement?, toolId: String): Array<SuppressQuickFix> =
        SuppressQuickFix.EMPTY_ARRAY

    private companion object {
        // Имя и ID инспекции интерпретатора Python, которую глушим.
        const val SHORT_NAME: String = "PyInterpreterInspection"
        const val ID: String = "PyInterpreter"
    }
}
