package ru.sydevex.jupyter.debug

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable
import com.intellij.xdebugger.XSourcePosition

/**
 * Source position at a line of a cell's light file. The offset is the start
 * of [docLine], or 0 when the document is missing or the line is out of range.
 */
internal class NotebookCellSourcePosition(
    private val lightFile: VirtualFile,
    private val docLine: Int,
) : XSourcePosition {
    override fun getLine(): Int = docLine

    override fun getOffset(): Int {
        val doc = FileDocumentManager.getInstance().getDocument(lightFile) ?: return 0
        // A negative line or one past the end falls back to offset 0 instead of reaching
        // getLineStartOffset; e.g. docLine 5 in a 3-line document gives 0.
        return if (docLine in 0 until doc.lineCount) doc.getLineStartOffset(docLine) else 0
    }

    override fun getFile(): VirtualFile = lightFile

    /**
     * Uses the computed offset, so a missing document opens the file at its start.
     */
    override fun createNavigatable(project: Project): Navigatable =
        OpenFileDescriptor(project, lightFile, offset)
}
