/*
 * Lets the user pick a saved remote Jupyter server from a popup and connects the current notebook
 * to it through `RemoteConnect.connectToSaved`. When no servers are saved, the popup is skipped
 * and `JupyterServersDialog` opens so one can be added. Otherwise the list ends with a Configure
 * entry that opens the same dialog. `update` only checks for a project and an active license;
 * `actionPerformed` repeats the license check through `requireActive` before doing anything.
 */
package ru.sydevex.jupyter.ui

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.SimpleListCellRenderer
import ru.sydevex.jupyter.ipynb.NotebookDocumentBinding
import ru.sydevex.jupyter.license.JupyterLicense
import ru.sydevex.jupyter.settings.JupyterServersSettings
import ru.sydevex.jupyter.ui.settings.JupyterServersDialog

/** "Connect to Remote Jupyter": pick a saved server, then run the shared [RemoteConnect] flow. */
class RemoteConnectAction : AnAction() {

  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = e.project != null && JupyterLicense.isActive()
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    if (!JupyterLicense.requireActive(project)) return
    val vf = e.getData(CommonDataKeys.EDITOR)?.virtualFile
    // URL of the original notebook bound to the editor's file; it is null when there is no editor
    // or no binding, and it is passed to `connectToSaved` unchanged.
    val notebookUrl = vf?.getUserData(NotebookDocumentBinding.ORIGINAL_FILE_KEY)?.url

    val servers = JupyterServersSettings.getInstance(project).servers
    if (servers.isEmpty()) {
      JupyterServersDialog(project).show()
      return
    }
    // Saved servers keep their settings order, with Configure appended last.
    val items: List<Choice> = servers.map { Choice.Server(it) } + Choice.Configure

    JBPopupFactory.getInstance()
      .createPopupChooserBuilder(items)
      .setTitle("Connect to Remote Jupyter")
      .setRenderer(SimpleListCellRenderer.create<Choice>("") { c ->
        when (c) {
          is Choice.Server -> "${c.entry.name}   —   ${c.entry.baseUrl}"
          Choice.Configure -> "Configure Jupyter Servers…"
        }
      })
      .setItemChosenCallback { c ->
        when (c) {
          is Choice.Server -> RemoteConnect.connectToSaved(project, notebookUrl, c.entry)
          Choice.Configure -> JupyterServersDialog(project).show()
        }
      }
      .createPopup()
      .showCenteredInCurrentWindow(project)
  }

  /**
   * Sealed, so the `when` in the renderer and in the chosen-item callback covers every choice
   * without an else branch.
   */
  private sealed interface Choice {
    data class Server(val entry: JupyterServersSettings.ServerEntry) : Choice
    data object Configure : Choice
  }
}
