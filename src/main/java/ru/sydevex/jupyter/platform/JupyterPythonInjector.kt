package ru.sydevex.jupyter.platform

import com.intellij.lang.injection.MultiHostInjector
import com.intellij.lang.injection.MultiHostRegistrar
import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.jetbrains.python.PythonLanguage

/**
 * Размещает Python-инъекцию в каждой Code-ячейке хоста [JupyterPythonHostElement].
 * Остальные ячейки инъекцию не получают.
 *
 * Один `startInjecting` → несколько `addPlace` — по одному place на каждую Code-ячейку,
 * каждый place завершается суффиксом `\n`.
 */
class JupyterPythonInjector : MultiHostInjector {
    override fun elementsToInjectIn(): List<Class<out PsiElement>> =
        listOf(JupyterPythonHostElement::class.java)

    override fun getLanguagesToInject(registrar: MultiHostRegistrar, context: PsiElement) {
        if (context !is JupyterPythonHostElement) return
        val text = context.text
        if (text.isEmpty()) return
        val markers = CellMarkerScanner.scan(text)
        if (markers.isEmpty()) return

        // Per-Code-cell ranges: тело ячейки от строки после маркера до следующего маркера.
        val ranges = markers.mapIndexedNotNull { i, m ->
            if (m.type != CellType.CODE) return@mapIndexedNotNull null
            // The body starts after the marker line's newline. A marker on the last line with no
            // newline gives a body starting at the end of the text.
            val nl = text.indexOf('\n', m.offset).let { if (it < 0) text.length else it + 1 }
            val end = (markers.getOrNull(i + 1)?.offset ?: text.length)
            // Empty bodies, such as two adjacent markers, are skipped.
            if (end <= nl) return@mapIndexedNotNull null
            TextRange(nl, end)
        }
        if (ranges.isEmpty()) return

        // All Code cells share one injection, so Python sees them as one file. The "\n" suffix
        // keeps each cell ending in a line break, including the last one.
        registrar.startInjecting(PythonLanguage.INSTANCE)
        for (r in ranges) {
            registrar.addPlace(null, "\n", context, r)
        }
        registrar.doneInjecting()
    }
}
