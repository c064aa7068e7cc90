package ru.sydevex.jupyter.debug

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebuggerManager

object NotebookBreakpoints {
    /** On editor open, removes duplicate notebook breakpoints on the same line of [light],
     *  keeping the first one per line. */
    fun editorOpened(project: Project, light: VirtualFile) {
        // Runs later on the UI thread and is dropped if the project is disposed first.
        ApplicationManager.getApplication().invokeLater({
            val manager = XDebuggerManager.getInstance(project).breakpointManager
            val fileBreakpoints = manager.getBreakpoints(NotebookBreakpointType::class.java)
                .filter { it.fileUrl == light.url }
            // Breakpoints on lines 3, 3, 5 remove the second one on line 3.
            val dupes = fileBreakpoints.groupBy { it.line }.values.flatMap { it.drop(1) }
            // Keeps the first per line in the manager's order, one each for lines 3 and 5.
            val keep = fileBreakpoints.groupBy { it.line }.values.map { it.first() }
            // Removing breakpoints changes the model, so it needs a write action.
            ApplicationManager.getApplication().runWriteAction {
                dupes.forEach { manager.removeBreakpoint(it) }
            }
            // Flip each kept breakpoint's temporary flag and restore it (net no change).
            keep.forEach { bp ->
                val temporary = bp.isTemporary
                // The original value is written last, so this order must stay.
                bp.setTemporary(!temporary)
                bp.setTemporary(temporary)
            }
        }, project.disposed)
    }

    /** On editor closing, disposes the breakpoint gutter highlighters of its filtered
     *  document markup model. */
    fun editorClosing(editor: Editor) {
        (editor as? EditorEx)?.filteredDocumentMarkupModel?.allHighlighters
            ?.filter { it.gutterIconRenderer?.javaClass?.name?.contains("Breakpoint") == true }
            ?.forEach { runCatching { it.dispose() } }
    }
}
