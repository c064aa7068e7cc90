package ru.sydevex.jupyter.platform

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import ru.sydevex.jupyter.ipynb.Output

/**
 * Read seam over the host's notebook trust state. Callers reach the single
 * application-level implementation via `getInstance()`.
 */
interface NotebookTrustQuery {
  /**
   * True iff the document shown in [editor] is trusted.
   */
  fun isEditorTrusted(editor: Editor): Boolean

  /**
   * Predicate deciding, per output, whether its payload may be rendered for
   * [file] in [project]. True means render the output; false means do not.
   */
  fun outputTrustPredicate(project: Project, file: VirtualFile): (Output) -> Boolean

  /**
   * Each call looks the service up again; the application holds one instance, so all callers see
   * the same trust state.
   */
  companion object {
    /** The application service implementing the seam. */
    fun getInstance(): NotebookTrustQuery = ApplicationManager.getApplication().getService(NotebookTrustQuery::class.java)
  }
}
