/*
 * Opens a managed local JupyterLab server in the browser, pointed at the current notebook when
 * there is one. `update` shows the action only when there is a project, the license is active and
 * the settings use JupyterLab. `actionPerformed` first picks the notebook file on the UI thread.
 * It then starts a cancellable background task that resolves a Python interpreter and asks
 * `ManagedJupyterServers` to ensure a server for it. Any failure is reported through
 * `JupyterNotifier`; otherwise the task browses the URL built by `labNotebookUrl`.
 */
package ru.sydevex.jupyter.ui

import com.intellij.ide.BrowserUtil
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VirtualFile
import java.net.URLEncoder
import ru.sydevex.jupyter.ipynb.NotebookDocumentBinding
import ru.sydevex.jupyter.kernel.JupyterLabProcess
import ru.sydevex.jupyter.kernel.ManagedJupyterServers
import ru.sydevex.jupyter.kernel.PythonInterpreterResolver
import ru.sydevex.jupyter.license.JupyterLicense
import ru.sydevex.jupyter.settings.IdeManagedServerSettings

/**
 * Starts (or reuses) a managed local JupyterLab server and opens it in a browser, pointing at the current notebook
 * when it lies inside the project directory.
 * Hidden unless the managed server uses JupyterLab.
 */
class OpenInJupyterLabAction : AnAction(), DumbAware {

  /**
   * `update` is evaluated on a background thread, where it reads license state and project
   * settings.
   */
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    val project = e.project
    e.presentation.isEnabledAndVisible = project != null &&
      JupyterLicense.isActive() &&
      IdeManagedServerSettings.getInstance(project).usesJupyterLab
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val editor = e.getData(CommonDataKeys.EDITOR)
    // Prefers the original notebook file stored on the editor's file under `ORIGINAL_FILE_KEY`,
    // then falls back to a selected file whose extension is "ipynb" (case-insensitive); when
    // neither exists, `notebook` is null and the lab root URL is opened.
    val notebook = editor?.virtualFile?.getUserData(NotebookDocumentBinding.ORIGINAL_FILE_KEY)
      ?: e.getData(CommonDataKeys.VIRTUAL_FILE)?.takeIf { it.extension.equals("ipynb", true) }

    ProgressManager.getInstance().run(object : Task.Backgroundable(project, "Starting JupyterLab", true) {
      override fun run(indicator: ProgressIndicator) {
        val python = PythonInterpreterResolver.resolve(project)
        if (python == null) {
          JupyterNotifier.error(project, "JupyterLab", "No Python interpreter is configured — pick one in the kernel selector.")
          return
        }
        val lab = try {
          // The lambda lets `ensure` poll the progress indicator, so cancelling the task can stop
          // the startup; any exception becomes an error notification using its message, or its
          // class name when the message is null.
          ManagedJupyterServers.getInstance(project).ensure(python) { indicator.isCanceled }
        } catch (e: Exception) {
          JupyterNotifier.error(project, "JupyterLab did not start", e.message ?: e.javaClass.simpleName)
          return
        }
        BrowserUtil.browse(labNotebookUrl(lab, project, notebook))
      }
    })
  }

  private fun labNotebookUrl(lab: JupyterLabProcess, project: Project, notebook: VirtualFile?): String {
    // Path relative to the project base, with '/' separators: base "/home/p" and notebook
    // "/home/p/nb/my file.ipynb" give "nb/my file.ipynb". A notebook outside the base yields a
    // path starting with "..", which is dropped, as is a missing base path.
    val rel = notebook?.let { nb ->
      project.basePath?.let { FileUtil.getRelativePath(it, nb.path, '/') }
    }?.takeIf { !it.startsWith("..") }
    val token = lab.config.token
    // Without a usable relative path the server's own browser URL is opened instead.
    if (rel == null) return lab.browserUrl
    return buildString {
      append(lab.config.normalizedBase).append("/lab/tree/")
      // Each segment is encoded separately so the '/' separators survive; `URLEncoder` turns
      // spaces into "+", which is rewritten to "%20", so "my file.ipynb" becomes
      // "my%20file.ipynb". The token query is added only when the token is non-empty.
      append(rel.split('/').joinToString("/") { URLEncoder.encode(it, Charsets.UTF_8).replace("+", "%20") })
      if (token.isNotEmpty()) append("?token=").append(token)
    }
  }
}
