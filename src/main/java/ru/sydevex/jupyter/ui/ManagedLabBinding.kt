package ru.sydevex.jupyter.ui

import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VirtualFile
import java.io.IOException
import ru.sydevex.jupyter.kernel.JupyterLabProcess
import ru.sydevex.jupyter.kernel.ManagedJupyterServers
import ru.sydevex.jupyter.kernel.PythonInterpreterResolver
import ru.sydevex.jupyter.remote.RemoteHttpException
import ru.sydevex.jupyter.remote.RemoteJupyterClient
import ru.sydevex.jupyter.remote.RemoteKernelConnection
import ru.sydevex.jupyter.remote.RemoteKernelException
import ru.sydevex.jupyter.remote.RemoteKernelManager
import ru.sydevex.jupyter.remote.RemoteNotebookKernel
import ru.sydevex.jupyter.settings.JupyterProjectSettings

/**
 * Binds a notebook to a JupyterLab server we launched ourselves: start (or reuse) a managed
 * [JupyterLabProcess] for the project's Python interpreter, then bind the notebook to a kernel of
 * that server through [RemoteKernelManager] — obtaining the notebook's kernel by its project-relative
 * path, else starting one from the preferred kernelspec.
 */
object ManagedLabBinding {

    /** Did [connection] come from the managed JupyterLab server? */
    fun isManaged(connection: RemoteKernelConnection?): Boolean =
        connection?.serverId == "ide-managed-jupyterlab"

    /**
     * Label for the status bar: the managed server's Python environment. Resolved from the process
     * that is serving [connection] (its server URL → interpreter); falls back to the configured
     * interpreter, then "Python".
     */
    fun envLabel(project: Project, connection: RemoteKernelConnection): String {
        // Map the connection's base URL back to the interpreter whose process serves it. If no
        // managed process matches that URL, use the configured interpreter instead.
        val python = ManagedJupyterServers.getInstance(project).pythonServing(connection.baseUrl)
            ?: JupyterProjectSettings.getInstance(project).pythonExecutableOrNull
        return python?.let(KernelPicker::envName) ?: "Python"
    }

    /** @return the live [RemoteKernelConnection], already bound for [notebook]. */
    fun bind(project: Project, notebook: VirtualFile): RemoteKernelConnection {
        val python = PythonInterpreterResolver.resolve(project)
            ?: throw RemoteKernelException(
                "No Python interpreter is configured for JupyterLab — pick one in the kernel selector.")

        // The ensure callback reports cancellation by polling the global progress indicator. When
        // there is no indicator, the callback never reports a cancel.
        val lab = try {
            ManagedJupyterServers.getInstance(project)
                .ensure(python) { ProgressManager.getGlobalProgressIndicator()?.isCanceled == true }
        } catch (e: JupyterLabProcess.CancelledException) {
            // Rethrow as ProcessCanceledException so the platform treats a cancelled launch as a
            // cancellation rather than an error.
            throw ProcessCanceledException()
        } catch (e: JupyterLabProcess.NotInstalledException) {
            throw RemoteKernelException(
                e.message + "\nOr switch the IDE-Managed Server to IPyKernel: Tools → Jupyter → Configure Jupyter Servers….")
        } catch (e: IOException) {
            throw RemoteKernelException("Could not start JupyterLab: ${e.message}")
        }

        val client = RemoteJupyterClient(lab.config)
        // This is null if the file can't be read. The kernel lookup then goes ahead without the
        // notebook's contents.
        val notebookBytes = runCatching { notebook.contentsToByteArray() }.getOrNull()
        val obtained = try {
            // A server-side path exists only for files under the project base. A relative path
            // starting with ".." means the file is outside it, so a fresh kernel is started from
            // the preferred kernelspec. That kernel is owned because it was started here.
            val relPath = project.basePath?.let { base -> FileUtil.getRelativePath(base, notebook.path, '/') }
                ?.takeIf { !it.startsWith("..") }
            when {
                relPath != null -> RemoteNotebookKernel.obtain(client, relPath, notebookBytes)
                else -> RemoteNotebookKernel.preferredSpec(notebookBytes, client.listKernelspecsWithDefault())
                    ?.let { client.startKernel(it) }
                    ?.let { RemoteNotebookKernel.Obtained(it, owns = true) }
            }
        } catch (e: RemoteHttpException) {
            // An HTTP rejection gets its own message. Any other I/O failure is reported as the
            // server being unreachable.
            throw RemoteKernelException("JupyterLab refused to start a kernel: ${e.message}")
        } catch (e: IOException) {
            throw RemoteKernelException("Could not reach JupyterLab: ${e.message}")
        } ?: throw RemoteKernelException(
            "JupyterLab has no kernel to run ${notebook.name} — is ipykernel installed for $python?")

        // ownsKernel carries over whether this binding started the kernel or reused an existing
        // one.
        val connection = RemoteKernelConnection(lab.config, obtained.kernel.id,
            serverId = "ide-managed-jupyterlab", ownsKernel = obtained.owns)
        connection.onStateChanged = { KernelStatusBarWidget.refresh(project) }
        // The wait is 30_000 ms, which is 30 s. On failure the connection is closed before
        // throwing, so a half-open connection is never left behind.
        if (!connection.connect(30_000)) {
            connection.close()
            throw RemoteKernelException("JupyterLab started a kernel but its channels did not open.")
        }
        // Bind only after the channels are open, so the manager never holds a dead connection.
        RemoteKernelManager.getInstance(project).bind(notebook.url, connection)
        KernelStatusBarWidget.refresh(project)   // the file now has a kernel → update the status widget
        return connection
    }
}
