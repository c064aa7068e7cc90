package ru.sydevex.jupyter.ui.cell

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange

/** Text of document line [line], or empty when out of range. Used by the
 *  Backspace/Delete handlers for the marker-guard check (previous line for
 *  Backspace, next line for Delete). */
internal fun lineText(editor: Editor, line: Int): String {
    val doc = editor.document
    // Lines such as -1 or lineCount return "" instead of reaching getLineStartOffset with an
    // invalid index.
    return if (line in 0 until doc.lineCount)
        doc.getText(TextRange(doc.getLineStartOffset(line), doc.getLineEndOffset(line)))
    else ""
}
