package ru.sydevex.jupyter.platform

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.util.ui.JBUI

/** Vertical scrollbar width, or a fallback on non-[EditorEx] editors. */
private fun Editor.getScrollbarWidth(): Int =
    (this as? EditorEx)?.scrollPane?.verticalScrollBar?.width ?: JBUI.scale(18)
