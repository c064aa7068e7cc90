package ru.sydevex.jupyter.ui

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.Editor

import ru.sydevex.jupyter.platform.NotebookCellInfoResolver

// ---- context resolution ----------------------------------------------------------------------
//
// Shared by the run-scope actions: the caret/right-click line decides the context cell.

/** The ordinal of the cell at the event's context line, or null if it sits outside any cell. */
internal fun contextCellOrdinal(e: AnActionEvent, editor: Editor): Int? {
    val line = NotebookCellInfoResolver.contextLine(e, editor)
    // A null from cellAt, meaning the line lies outside every cell, is passed on so callers abort
    // instead of guessing a cell.
    return NotebookCellInfoResolver.cellAt(editor.document, line)?.ordinal
}
