// Stand-in for the IntelliJ Platform: the basic editor actions (Enter, Backspace, Delete, arrows with and without
// selection, Home/End, Tab, Select All) and the plug-ins' `editorActionHandler` wrappers around them (each gets the one before it).
package com.intellij.openapi.editor.actionSystem.impl

import com.intellij.ide.plugins.attr
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.actionSystem.EditorActionHandler
import com.intellij.openapi.editor.actionSystem.EditorActionManager
import com.intellij.openapi.editor.actionSystem.TypedAction
import com.intellij.openapi.editor.actionSystem.TypedActionHandler
import com.intellij.openapi.extensions.ExtensionsRegistry
import com.intellij.openapi.extensions.HostReflection
import java.util.concurrent.ConcurrentHashMap

class EditorActionManagerImpl : EditorActionManager() {
    private val handlers = ConcurrentHashMap<String, EditorActionHandler>()

    override fun getActionHandler(actionId: String): EditorActionHandler? = handlers[actionId] ?: synchronized(this) {
        handlers[actionId] ?: wrapped(actionId)?.also { handlers[actionId] = it }
    }

    override fun setActionHandler(actionId: String, handler: EditorActionHandler): EditorActionHandler? =
        getActionHandler(actionId).also { handlers[actionId] = handler }

    private fun wrapped(actionId: String): EditorActionHandler? {
        var handler: EditorActionHandler = BASIC[actionId] ?: return null
        for (d in ExtensionsRegistry.declarations("com.intellij.editorActionHandler").filter { it.element.attr("action") == actionId }) {
            val cls = d.element.attr("implementationClass") ?: continue
            handler = HostReflection.newInstance(Class.forName(cls, true, d.plugin.classLoader), handler) as EditorActionHandler
        }
        return handler
    }

    private class Basic(val body: (Editor, Caret) -> Unit) : EditorActionHandler() {
        override fun doExecute(editor: Editor, caret: Caret, dataContext: DataContext?) = body(editor, caret)
    }

    companion object {
        private fun write(editor: Editor, caret: Caret, text: String) {
            if (!editor.document.isWritable || editor.isViewer) return
            ApplicationManager.getApplication().runWriteAction {
                val start = if (caret.hasSelection()) caret.selectionStart else caret.offset
                val end = if (caret.hasSelection()) caret.selectionEnd else caret.offset
                caret.removeSelection()
                editor.document.replaceString(start, end, text)
                caret.moveToOffset(start + text.length)
            }
        }

        private fun delete(editor: Editor, caret: Caret, backwards: Boolean) {
            if (!editor.document.isWritable || editor.isViewer) return
            ApplicationManager.getApplication().runWriteAction {
                val d = editor.document
                val (start, end) = when {
                    caret.hasSelection() -> caret.selectionStart to caret.selectionEnd
                    backwards -> maxOf(0, caret.offset - 1) to caret.offset
                    else -> caret.offset to minOf(d.textLength, caret.offset + 1)
                }
                caret.removeSelection()
                d.deleteString(start, end)
                caret.moveToOffset(start)
            }
        }

        private fun line(editor: Editor, caret: Caret, delta: Int) {
            val pos = caret.logicalPosition
            val target = (pos.line + delta).coerceIn(0, editor.document.lineCount - 1)
            caret.removeSelection()
            caret.moveToLogicalPosition(LogicalPosition(target, pos.column))
        }

        /** Moves the caret a line, the selection growing or shrinking from its fixed end. */
        private fun lineWithSelection(editor: Editor, caret: Caret, delta: Int) {
            val anchor = when {
                !caret.hasSelection() -> caret.offset
                caret.offset == caret.selectionStart -> caret.selectionEnd
                else -> caret.selectionStart
            }
            val pos = caret.logicalPosition
            caret.moveToLogicalPosition(LogicalPosition((pos.line + delta).coerceIn(0, editor.document.lineCount - 1), pos.column))
            caret.setSelection(minOf(anchor, caret.offset), maxOf(anchor, caret.offset))
        }

        /**
         * Enter inserts a bare line break with no indent, and Tab inserts four spaces whatever the
         * code style says. Home always goes to column 0. The platform indents after Enter, follows
         * the indent settings for Tab, and by default moves Home to the first non-blank character.
         */
        private val BASIC: Map<String, EditorActionHandler> = mapOf(
            "EditorEnter" to Basic { e, c -> write(e, c, "\n") },
            "EditorTab" to Basic { e, c -> write(e, c, "    ") },
            "EditorBackSpace" to Basic { e, c -> delete(e, c, true) },
            "EditorDelete" to Basic { e, c -> delete(e, c, false) },
            "EditorLeft" to Basic { _, c -> c.removeSelection(); c.moveToOffset(c.offset - 1) },
            "EditorRight" to Basic { _, c -> c.removeSelection(); c.moveToOffset(c.offset + 1) },
            "EditorUp" to Basic { e, c -> line(e, c, -1) },
            "EditorDown" to Basic { e, c -> line(e, c, 1) },
            "EditorUpWithSelection" to Basic { e, c -> lineWithSelection(e, c, -1) },
            "EditorDownWithSelection" to Basic { e, c -> lineWithSelection(e, c, 1) },
            "EditorLineStart" to Basic { e, c -> c.moveToOffset(e.document.getLineStartOffset(c.logicalPosition.line)) },
            "EditorLineEnd" to Basic { e, c -> c.moveToOffset(e.document.getLineEndOffset(c.logicalPosition.line)) },
            "EditorEscape" to Basic { _, c -> c.removeSelection() },
            "\$SelectAll" to Basic { e, c -> c.setSelection(0, e.document.textLength); c.moveToOffset(e.document.textLength) },
        )

        /** Typing a character replaces the selection (or inserts at the caret) and moves the caret after it. */
        internal val TYPING = TypedActionHandler { editor, c, _ -> write(editor, editor.caretModel.currentCaret, c.toString()) }
    }
}

/**
 * Each typed character goes straight into the text. The platform's typing handler also adds the
 * matching bracket or quote.
 */
class TypedActionImpl : TypedAction(EditorActionManagerImpl.TYPING)
