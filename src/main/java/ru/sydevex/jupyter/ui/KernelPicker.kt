package ru.sydevex.jupyter.ui

import com.intellij.icons.AllIcons
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.ListSeparator
import com.intellij.openapi.ui.popup.PopupStep
import com.intellij.openapi.ui.popup.util.BaseListPopupStep
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.net.URI
import javax.swing.Icon
import ru.sydevex.jupyter.ipynb.NotebookDocumentBinding
import ru.sydevex.jupyter.kernel.InterpreterCatalog
import ru.sydevex.jupyter.kernel.IpykernelInstaller
import ru.sydevex.jupyter.kernel.ManagedJupyterServers
import ru.sydevex.jupyter.remote.RemoteKernelConnection
import ru.sydevex.jupyter.remote.RemoteKernelManager
import ru.sydevex.jupyter.settings.JupyterProjectSettings
import ru.sydevex.jupyter.settings.JupyterServersSettings
import ru.sydevex.jupyter.ui.remotefiles.RemoteServerFiles
import ru.sydevex.jupyter.ui.settings.JupyterServersDialog

/**
 * The "Select Kernel" popup: it lists the detected local interpreters, the configured Jupyter
 * servers, Disconnect (when the current notebook is on a remote server), and maintenance
 * actions (Add / Configure).
 */
object KernelPicker {

  /** Display name for a managed (IDE-launched) Jupyter Lab server in the Select Kernel list. */
  const val MANAGED_LAB_NAME = "IDE-Managed Server (JupyterLab)"

  /**
   * Sealed, so the `when` blocks in the popup step stay exhaustive and a new choice must be
   * handled in each.
   */
  private sealed interface Choice {
    data class Interp(val interpreter: InterpreterCatalog.Interpreter) : Choice
    data class Server(val entry: JupyterServersSettings.ServerEntry) : Choice
    data class Disconnect(val serverName: String) : Choice
    data object Add : Choice
    data object Configure : Choice
  }

  /** Resolve the currently selected notebook file (the original file behind a `.ipynb` view), if any. */
  fun currentNotebookFile(project: Project, editor: Editor?): VirtualFile? {
    // An explicit editor takes precedence over the selected one. With neither, the result is null.
    val ed = editor ?: FileEditorManager.getInstance(project).selectedTextEditor ?: return null
    // Null unless the editor's file carries the original-file binding.
    return ed.virtualFile?.getUserData(NotebookDocumentBinding.ORIGINAL_FILE_KEY)
  }

  fun choose(project: Project, notebookFile: VirtualFile?) {
    // Interpreter discovery runs off the UI thread. The popup is then shown back on it.
    ApplicationManager.getApplication().executeOnPooledThread {
      val interpreters = InterpreterCatalog.list(project)
      val servers = JupyterServersSettings.getInstance(project).servers
      ApplicationManager.getApplication().invokeLater { showPicker(project, notebookFile, interpreters, servers) }
    }
  }

  /**
   * A short, friendly name for an interpreter, derived from its virtualenv directory (one holding
   * `pyvenv.cfg` or `conda-meta`) rather than the (generic) executable name: `.../venv2/bin/python3`
   * -> `venv2`, `.../conda/envs/finance/bin/python` -> `finance`. Falls back to the executable's file name.
   */
  fun envName(pythonPath: String): String =
      File(pythonPath).parentFile?.parentFile
          ?.takeIf { File(it, "pyvenv.cfg").exists() || File(it, "conda-meta").exists() }?.name
          ?: File(pythonPath).name

  /** The remote connection bound to [notebookFile], if it is connected to a Jupyter server. */
  private fun boundRemote(project: Project, notebookFile: VirtualFile?): RemoteKernelConnection? =
    notebookFile?.let { RemoteKernelManager.getInstance(project).get(it.url) }

  /**
   * Human-readable name for a remote server: the configured [Servers][JupyterServersSettings] name
   * if it matches, otherwise the connection URL's host, otherwise the raw base URL.
   */
  fun remoteDisplayName(project: Project, baseUrl: String): String {
    // Exact string match: a URL differing only by a trailing slash falls through to the host name.
    val configured = JupyterServersSettings.getInstance(project).servers.firstOrNull { it.baseUrl == baseUrl }?.name
    if (configured != null) return configured
    // Malformed URLs or URLs without a host fall back to the raw base URL instead of throwing.
    val host = runCatching { URI(baseUrl).host }.getOrNull()?.takeIf { it.isNotBlank() }
    return host ?: baseUrl
  }

  /**
   * Display name for a [conn]: the managed Lab label for an IDE-managed connection
   * ([ManagedLabBinding]); otherwise the current configured Servers name looked up by
   * `serverId`, then the name derived from the base URL by [remoteDisplayName].
   */
  fun remoteDisplayName(project: Project, conn: RemoteKernelConnection): String {
    // Checked first so the managed label wins even when a configured server has the same URL.
    if (ManagedLabBinding.isManaged(conn)) return MANAGED_LAB_NAME
    // Lookup by id picks up a server renamed in the settings after the connection was made.
    conn.serverId?.let { sid ->
      val live = JupyterServersSettings.getInstance(project).servers.firstOrNull { it.id == sid }?.name
      if (live != null) return live
    }
    return remoteDisplayName(project, conn.baseUrl)
  }

  /**
   * Short label for the status bar: local env name, remote server name `(disconnected)`/`(reconnecting…)`,
   * or [whenNone] when nothing is configured.
   */
  fun currentLabel(project: Project, notebookFile: VirtualFile?, whenNone: String = "Select Kernel"): String {
    // A notebook on an IDE-managed Jupyter Lab shows the server's env.
    boundRemote(project, notebookFile)?.let { conn ->
      (conn.takeIf { ManagedLabBinding.isManaged(it) })?.let { mc ->
        val env = ManagedLabBinding.envLabel(project, mc)
        return if (mc.isOpen) "$env (JupyterLab)" else "$env (JupyterLab, stopped)"
      }
    }
    // Reached only for connections that are not managed, since the managed case returned above.
    boundRemote(project, notebookFile)?.let { conn ->
      val name = remoteDisplayName(project, conn)
      // Open wins over reconnecting, which wins over kernel gone; anything else counts as
      // disconnected.
      return when {
        conn.isOpen -> name
        conn.isReconnecting -> "$name (reconnecting…)"
        conn.isKernelGone -> "$name (kernel gone)"
        else -> "$name (disconnected)"
      }
    }
    // No active connection: fall back to the configured local interpreter's friendly env name.
    val local = JupyterProjectSettings.getInstance(project).pythonExecutableOrNull
    // For example, `/home/u/venv2/bin/python3` shows as `venv2`.
    if (local != null) return envName(local)
    return whenNone
  }

  private fun showPicker(project: Project, notebookFile: VirtualFile?, interpreters: List<InterpreterCatalog.Interpreter>, servers: List<JupyterServersSettings.ServerEntry>) {
    val localCurrent = JupyterProjectSettings.getInstance(project).pythonExecutableOrNull
    // Managed Lab connections are left out, so such a notebook gets no Disconnect row, no server
    // check mark, and its local interpreter can still show as active.
    val bound = boundRemote(project, notebookFile)?.takeIf { !ManagedLabBinding.isManaged(it) }
    val disconnect: Choice.Disconnect? = bound?.let { Choice.Disconnect(remoteDisplayName(project, it)) }

    val choices = buildList {
      interpreters.forEach { add(Choice.Interp(it)) }
      servers.forEach { add(Choice.Server(it)) }
      disconnect?.let(::add)
      add(Choice.Add)
      add(Choice.Configure)
    }
    val firstInterp = choices.firstOrNull { it is Choice.Interp }
    val firstServer = choices.firstOrNull { it is Choice.Server }

    val step = object : BaseListPopupStep<Choice>("Select Kernel or Remote Server", choices) {
      override fun getTextFor(value: Choice): String = when (value) {
        is Choice.Interp -> "${value.interpreter.label}   —   ${value.interpreter.path}"
        is Choice.Server -> {
          // The "(disconnected)" note appears only on the row of the server this notebook is bound
          // to.
          val note = if (isActive(bound, localCurrent, value) && bound != null && !bound.isOpen) "   (disconnected)" else ""
          "${value.entry.name}   —   ${value.entry.baseUrl}$note"
        }
        Choice.Add -> "Add Interpreter…"
        Choice.Configure -> "Configure Jupyter Servers…"
        is Choice.Disconnect -> "Disconnect from ${value.serverName}"
      }
      override fun getIconFor(value: Choice): Icon? =
        if (isActive(bound, localCurrent, value)) AllIcons.Actions.Checked
        else if (value is Choice.Disconnect) AllIcons.Actions.Cancel
        else null
      override fun getSeparatorAbove(value: Choice): ListSeparator? = when {
        // Identity, not equality: data-class choices with equal contents compare equal, so ===
        // keeps each header on the first row only.
        value === firstInterp -> ListSeparator("Local")
        value === firstServer -> ListSeparator("Remote")
        // A Disconnect row always sits right above Add when bound is set, so Add gets its own
        // separator only when there is no Disconnect row.
        value is Choice.Disconnect || (value is Choice.Add && bound == null) -> ListSeparator()
        else -> null
      }
      override fun onChosen(selectedValue: Choice, finalChoice: Boolean): PopupStep<*>? = doFinalStep {
        when (selectedValue) {
          is Choice.Interp -> useLocal(project, notebookFile, selectedValue.interpreter.path)
          is Choice.Server -> RemoteConnect.connectToSaved(project, notebookFile?.url, selectedValue.entry)
          Choice.Add -> addInterpreter(project, notebookFile)
          Choice.Configure -> JupyterServersDialog(project).show()
          is Choice.Disconnect -> disconnect(project, notebookFile)
        }
      }
    }
    JBPopupFactory.getInstance().createListPopup(step).showCenteredInCurrentWindow(project)
  }

  /**
   * Switch [notebookFile] to the local interpreter [python]. A notebook already on an
   * IDE-managed Lab whose server serves this interpreter keeps its binding; otherwise the
   * notebook is unbound. Unused managed Labs are then stopped.
   */
  internal fun useLocal(project: Project, notebookFile: VirtualFile?, python: String) {
    val rkm = RemoteKernelManager.getInstance(project)
    val managed = ManagedJupyterServers.getInstance(project)
    notebookFile?.let { f ->
      val conn = rkm.get(f.url)
      // Reuse needs a managed connection whose server runs exactly this python path (plain string
      // comparison); anything else drops the binding.
      val reuse = ManagedLabBinding.isManaged(conn)
        && conn != null
        && managed.pythonServing(conn.baseUrl) == python
      if (!reuse) rkm.unbind(f.url)
    }
    // Collected after the unbind above, so a Lab this notebook just left no longer counts as in
    // use. Trailing slashes are trimmed so the same URL matches with or without one.
    val managedUrls = rkm.connections().filter { ManagedLabBinding.isManaged(it) }
      .map { it.baseUrl.trimEnd('/') }
    // Stop unused managed Labs, given the managed URLs still connected and the chosen interpreter.
    managed.stopUnused(managedUrls.toSet(), python)
    RemoteServerFiles.getInstance(project).refreshView()
    // Called after the stop step, so the setting and status bar change only once the old Lab has
    // been handled.
    bind(project, python)
  }

  /** Drop the remote binding for [notebookFile]. */
  internal fun disconnect(project: Project, notebookFile: VirtualFile?) {
    // With no notebook, nothing is unbound, but the views are still refreshed.
    notebookFile?.let { RemoteKernelManager.getInstance(project).unbind(it.url) }
    RemoteServerFiles.getInstance(project).refreshView()
    KernelStatusBarWidget.refresh(project)
  }

  /* ---------------- helpers ---------------- */

  private fun bind(project: Project, python: String) {
    JupyterProjectSettings.getInstance(project).setPythonExecutable(python)
    KernelStatusBarWidget.refresh(project)
    // The ipykernel check runs on a pooled thread. The offer dialog is posted back to the UI
    // thread, and only when the package is missing.
    ApplicationManager.getApplication().executeOnPooledThread {
      if (!IpykernelInstaller.isInstalled(python)) {
        ApplicationManager.getApplication().invokeLater { offerInstall(project, python) }
      }
    }
  }

  internal fun addInterpreter(project: Project, notebookFile: VirtualFile?) {
    val descriptor = FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor().withTitle("Select Python Executable")
    // A cancelled chooser returns null and leaves everything unchanged.
    val chosen = FileChooser.chooseFile(descriptor, project, null) ?: return
    // Picks that are not executable are rejected before any binding or Lab shutdown happens.
    if (!File(chosen.path).canExecute()) {
      Messages.showErrorDialog(project, "Not an executable file:\n${chosen.path}", "Add Interpreter")
      return
    }
    useLocal(project, notebookFile, chosen.path)
  }

  private fun offerInstall(project: Project, python: String) {
    val choice = Messages.showYesNoDialog(project,
      "ipykernel is not installed in:\n$python\n\nInstall it now (pip install ipykernel)?",
      "Install ipykernel", "Install", "Not Now", null)
    // "Not Now" or closing the dialog skips the install.
    if (choice != Messages.YES) return
    // The install runs as a cancellable background task. Its result is reported on the UI thread.
    ProgressManager.getInstance().run(object : Task.Backgroundable(project, "Installing ipykernel", true) {
      override fun run(indicator: ProgressIndicator) {
        val result = IpykernelInstaller.install(python)
        ApplicationManager.getApplication().invokeLater {
          if (result.success) Messages.showInfoMessage(project, "ipykernel installed into $python.", "Install ipykernel")
          else Messages.showErrorDialog(project, "Install failed:\n${result.log}", "Install ipykernel")
        }
      }
    })
  }

  /** Whether [c] is the kernel currently in effect for [bound] / [localCurrent] (shown with a check mark). */
  private fun isActive(bound: RemoteKernelConnection?, localCurrent: String?, c: Choice): Boolean = when (c) {
    // Active only while no remote kernel is in use and the local interpreter is the configured one.
    is Choice.Interp -> bound == null && c.interpreter.path == localCurrent
    is Choice.Server -> bound != null && (bound.serverId
      ?.let { it == c.entry.id }
      ?: (c.entry.baseUrl == bound.baseUrl))
    else -> false
  }
}
