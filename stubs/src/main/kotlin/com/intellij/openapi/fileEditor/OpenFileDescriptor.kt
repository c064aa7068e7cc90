// Stand-in for the IntelliJ Platform: a place in a file to go to — a registered navigation handler may take it,
// else the file opens in an editor with the caret there.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.navigation.impl.SourceNavigationRequest
import com.intellij.platform.ide.navigation.NavigationHandler
import com.intellij.platform.ide.navigation.NavigationOptions
import com.intellij.pom.Navigatable

class OpenFileDescriptor private constructor(
    val project: Project,
    val file: VirtualFile,
    private val offset: Int,
    private val line: Int,
    private val column: Int,
) : Navigatable {
    /** The file itself, with no place in it. */
    constructor(project: Project, file: VirtualFile) : this(project, file, -1, -1, -1)

    constructor(project: Project, file: VirtualFile, offset: Int) : this(project, file, offset, -1, -1)

    /** [line] and [column] count from 0. */
    constructor(project: Project, file: VirtualFile, line: Int, column: Int) : this(project, file, -1, line, column)

    /** Puts [editor]'s caret where this descriptor points; nothing for the file itself. */
    fun navigateIn(editor: Editor) {
        // Only the caret moves, while the platform's navigateIn also drops the selection and
        // scrolls the editor to the caret.
        if (offset >= 0) editor.caretModel.moveToOffset(offset.coerceAtMost(editor.document.textLength))
        else if (line >= 0) editor.caretModel.moveToLogicalPosition(LogicalPosition(line, column.coerceAtLeast(0)))
    }

    override fun navigate(requestFocus: Boolean) {
        val document = FileDocumentManager.getInstance().getDocument(file)
        val target = when {
            document == null -> -1
            offset >= 0 -> offset.coerceAtMost(document.textLength)
            line >= 0 -> if (line >= document.lineCount) document.textLength
                else (document.getLineStartOffset(line) + column.coerceAtLeast(0)).coerceAtMost(document.getLineEndOffset(line))
            else -> -1
        }
        val request = SourceNavigationRequest(file, if (document != null && target >= 0) document.createRangeMarker(target, target) else null)
        val context = DataContext { if (it == CommonDataKeys.PROJECT.name) project else null }
        if (NavigationHandler.EP_NAME.extensionList.any { it.navigate(request, NavigationOptions.Impl(requestFocus), context) }) return
        val editor = FileEditorManager.getInstance(project).openFile(file, requestFocus).firstNotNullOfOrNull { (it as? TextEditor)?.editor } ?: return
        if (target >= 0) editor.caretModel.moveToOffset(target)
        else if (line >= 0) editor.caretModel.moveToLogicalPosition(LogicalPosition(line, column.coerceAtLeast(0)))
    }
}
