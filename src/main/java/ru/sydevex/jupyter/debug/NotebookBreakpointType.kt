package ru.sydevex.jupyter.debug

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import com.intellij.xdebugger.breakpoints.XLineBreakpointTypeBase

import ru.sydevex.jupyter.ipynb.NotebookDocumentBinding
import ru.sydevex.jupyter.platform.NotebookCellInfoResolver
import ru.sydevex.jupyter.platform.NotebookCellKind

/**
 * Line breakpoints on notebook cell code, placed in the internal [NotebookDocumentBinding]
 * view. This type provides the placement check and the expression editors provider.
 */
class NotebookBreakpointType : XLineBreakpointTypeBase(
    ID, "Jupyter Cell Breakpoint", NotebookDebuggerEditorsProvider(),
) {
    companion object {
        /**
         * Breakpoints of this type are identified by this string, so changing it separates them
         * from existing ones.
         */
        const val ID = "openide-jupyter-cell-line"
    }

    /** Only inside the internal [NotebookDocumentBinding] view, below a code cell's first
     *  line, and only on a non-blank, non-comment code line. */
    override fun canPutAt(file: VirtualFile, line: Int, project: Project): Boolean {
        // Files without ORIGINAL_FILE_KEY, or that are not light files, never take breakpoints.
        if (file !is LightVirtualFile
            || file.getUserData(NotebookDocumentBinding.ORIGINAL_FILE_KEY) == null) return false
        val document = FileDocumentManager.getInstance().getDocument(file) ?: return false
        val cell = NotebookCellInfoResolver.cellAtOrNull(document, line) ?: return false
        // A cell starting at line 10 accepts lines 11 onward; line 10 itself is rejected.
        if (cell.kind != NotebookCellKind.CODE || line <= cell.firstLine) return false
        val text = document.getText(TextRange(document.getLineStartOffset(line),
            document.getLineEndOffset(line))).trim()
        // Trimming first rejects blank lines and indented comments such as "   # note".
        return text.isNotEmpty() && !text.startsWith("#")
    }
}
