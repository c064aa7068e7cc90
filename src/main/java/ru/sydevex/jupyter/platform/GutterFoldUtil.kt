package ru.sydevex.jupyter.platform

import com.intellij.openapi.editor.Editor

/** Follows collapsed fold regions starting at [line] and returns the line where the last one ends. */
fun displayedDocumentLine(editor: Editor, line: Int): Int {
    val doc = editor.document
    val folding = editor.foldingModel
    // coerceAtLeast keeps the range valid when lineCount is 0.
    var current = line.coerceIn(0, (doc.lineCount - 1).coerceAtLeast(0))
    var guard = 0
    // At most 256 hops. A region that does not end on a later line also stops the walk.
    while (guard++ < 256) {
        val region = folding.getCollapsedRegionAtOffset(doc.getLineStartOffset(current)) ?: break
        val next = doc.getLineNumber(region.endOffset)
        if (next <= current) break
        current = next
    }
    return current
}
