/*
 * Keeps the notebook document padded by inserting newlines at the offsets
 * `EmptyCellPadding.insertions` computes, and reruns that after every document change. `install`
 * registers a listener whose lifetime is tied to the editor. The listener defers `normalize` to a
 * later event, and the shared `padding` flag stops the padder's own inserts from triggering
 * another pass.
 */
package ru.sydevex.jupyter.platform

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.impl.EditorImpl

class EmptyCellPadder(private val editor: EditorImpl) {
    private var padding = false

    fun install() {
        editor.getDocument().addDocumentListener(object : DocumentListener {
            override fun documentChanged(event: DocumentEvent) {
                if (padding) return
                // The work is deferred so the edit runs after the current change finishes. The
                // editor may be closed by then, so disposal is checked first.
                ApplicationManager.getApplication().invokeLater {
                    if (editor.isDisposed) return@invokeLater
                    normalize()
                }
            }
        }, editor.disposable)
    }

    private fun normalize() {
        if (padding) return
        val project = editor.getProject() ?: return
        val undoManager = UndoManager.getInstance(project)
        // Skips padding during undo and redo, so text being restored is not padded again at once.
        if (undoManager.isUndoInProgress() || undoManager.isRedoInProgress()) return
        val doc = editor.getDocument()
        val insertions = EmptyCellPadding.insertions(doc.getCharsSequence())
        if (insertions.isEmpty()) return
        padding = true
        try {
            // Runs undo-transparently, so the inserted newlines do not become a separate undo
            // step.
            CommandProcessor.getInstance().runUndoTransparentAction {
                ApplicationManager.getApplication().runWriteAction {
                    // Inserts from the highest offset down, so earlier offsets stay valid. For
                    // offsets 10 and 20, inserting at 20 first leaves 10 pointing at the same
                    // text.
                    for (offset in insertions.sortedDescending()) {
                        // An offset equal to the text length is accepted and appends a newline at
                        // the end.
                        if (offset in 0..doc.getTextLength()) {
                            doc.insertString(offset, "\n")
                        }
                    }
                }
            }
        } finally {
            // Resets even if an insert throws, otherwise later changes would never be padded.
            padding = false
        }
    }
}
