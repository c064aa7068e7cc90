// Stand-in for the Python plug-in: the `# %%` code cells of a Python file: a cell starts at a marker comment line
// (`#%%` or `# %%`) and runs to the next one.
package com.jetbrains.python

import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

object PyCellUtil {
    private fun isMarker(line: String): Boolean = line.trimStart().let { it.startsWith("#%%") || it.startsWith("# %%") }

    /** Whether [element] is a cell's marker comment. */
    @JvmStatic
    fun isBlockCell(element: PsiElement): Boolean = element is PsiComment && isMarker(element.text)

    @JvmStatic
    fun hasCells(file: PsiFile): Boolean = file.text.lineSequence().any { isMarker(it) }

    /** The marker comment of the cell [element] is in; null above the first marker. */
    @JvmStatic
    fun getCellStart(element: PsiElement): PsiElement? {
        if (isBlockCell(element)) return element
        val file = element.containingFile ?: return null
        val start = markerLineStart(file.text, element.textRange.startOffset) ?: return null
        return file.findElementAt(start)
    }

    /** The code below the marker of [cellStart] up to the next marker. */
    @JvmStatic
    fun getCodeInCell(cellStart: PsiElement): String {
        val text = cellStart.containingFile?.text ?: return ""
        val from = text.indexOf('\n', cellStart.textRange.startOffset).let { if (it < 0) text.length else it + 1 }
        val lines = text.substring(from).lines()
        return lines.takeWhile { !isMarker(it) }.joinToString("\n").trimEnd('\n')
    }

    private fun markerLineStart(text: String, offset: Int): Int? {
        var lineStart = text.lastIndexOf('\n', offset - 1) + 1
        while (true) {
            val lineEnd = text.indexOf('\n', lineStart).let { if (it < 0) text.length else it }
            if (isMarker(text.substring(lineStart, lineEnd))) return lineStart
            if (lineStart == 0) return null
            lineStart = text.lastIndexOf('\n', lineStart - 2) + 1
        }
    }
}
