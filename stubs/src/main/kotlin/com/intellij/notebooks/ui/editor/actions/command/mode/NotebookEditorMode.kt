// Stand-in for the IntelliJ notebooks module: a notebook editor's command or edit mode.
package com.intellij.notebooks.ui.editor.actions.command.mode

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key

enum class NotebookEditorMode { EDIT, COMMAND }

private val MODE_KEY = Key.create<NotebookEditorMode>("com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode")

fun setMode(editor: Editor, mode: NotebookEditorMode) = MODE_KEY.set(editor, mode)

