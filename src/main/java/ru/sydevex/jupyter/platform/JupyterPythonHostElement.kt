package ru.sydevex.jupyter.platform

import com.intellij.extapi.psi.ASTWrapperPsiElement
import com.intellij.lang.ASTNode
import com.intellij.psi.LiteralTextEscaper
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.impl.source.tree.injected.InjectionBackgroundSuppressor
import com.intellij.psi.util.PsiTreeUtil

/**
 * PSI-узел-источник для language injection.
 *
 * Хост отдаёт полный текст; где начинаются Python-области, решает [JupyterPythonInjector].
 *
 *  * [PsiLanguageInjectionHost] — из этого узла могут расти injection-ranges.
 *  * [InjectionBackgroundSuppressor] — убирает фон вокруг injected-regions.
 *  * [createLiteralTextEscaper] — простой escaper (1-1 offset mapping).
 *  * [updateText] — заменяет хост новым, разобранным из переданного текста; если такого
 *    нет, возвращает текущий.
 */
class JupyterPythonHostElement(node: ASTNode) : ASTWrapperPsiElement(node), PsiLanguageInjectionHost, InjectionBackgroundSuppressor {
    override fun isValidHost(): Boolean = true

    override fun updateText(text: String): PsiLanguageInjectionHost {
        // Reparses the whole new text as a throwaway file of the same type and swaps in its host
        // node.
        val newFile = PsiFileFactory.getInstance(project).createFileFromText("_dummy", JupyterPythonFileType, text)
        val newHost = PsiTreeUtil.findChildOfType(newFile, JupyterPythonHostElement::class.java)
        // If the reparsed file has no host element, the edit is dropped and this element is
        // returned unchanged.
        return if (newHost != null) replace(newHost) as JupyterPythonHostElement else this
    }

    /**
     * False marks the host as multi-line, since cells span many lines. Offsets map one to one
     * because nothing is escaped.
     */
    override fun createLiteralTextEscaper(): LiteralTextEscaper<out PsiLanguageInjectionHost> =
        LiteralTextEscaper.createSimple(this, false)
}
