/*
 * Forwards each NotebookTrustQuery call unchanged to the matching NotebookTrustManager companion
 * function.
 */
package ru.sydevex.jupyter.security

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import ru.sydevex.jupyter.ipynb.Output
import ru.sydevex.jupyter.platform.NotebookTrustQuery

class NotebookTrustQueryImpl : NotebookTrustQuery {
    override fun isEditorTrusted(editor: Editor): Boolean =
        NotebookTrustManager.isEditorTrusted(editor)

    /**
     * The returned predicate rejects every output when the file has no resolvable original file.
     */
    override fun outputTrustPredicate(project: Project, file: VirtualFile): (Output) -> Boolean =
        NotebookTrustManager.outputTrustPredicate(project, file)
}
