/*
 * Builds the general Jupyter settings page from two stores. The project settings state is edited
 * through a mutable snapshot copy bound to the form. RemoteFilesSettings is edited through local
 * fields. The DSL panel owns the bindings for everything except the interpreter path, which lives
 * in the InterpreterSelector and is compared and copied by hand. apply lets the panel push form
 * values into the snapshot and fields, writes the remote settings and then passes a new State to
 * settings.update; reset reloads both stores, then the panel, then the selector.
 */
package ru.sydevex.jupyter.ui.settings

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.bindIntText
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.listCellRenderer.textListCellRenderer
import com.intellij.util.ui.JBUI
import javax.swing.JComponent
import ru.sydevex.jupyter.remote.RemoteKernelManager
import ru.sydevex.jupyter.settings.JupyterProjectSettings
import ru.sydevex.jupyter.settings.RemoteFilesSettings
import ru.sydevex.jupyter.ui.remotefiles.RemoteServerFiles

class JupyterConfigurable(private val project: Project) : Configurable {

    private val settings = JupyterProjectSettings.getInstance(project)
    /**
     * A separate State object rather than the live one, so form bindings write here and stored
     * settings change only in apply.
     */
    private val snapshot = JupyterProjectSettings.State(settings.state.pythonExecutable,
        settings.state.maxParallelKernels, settings.state.idleShutdownSeconds, settings.state.stripOutputsOnSave)
    /**
     * Created with the configurable, so the catalog scan started in its init runs once per
     * instance.
     */
    private val interpreterSelector = InterpreterSelector(project)
    private val remoteFiles = RemoteFilesSettings.getInstance(project)
    /**
     * Working copies of the remote-file settings; the panel bindings write them and apply copies
     * them back.
     */
    private var showServers = remoteFiles.showServers
    private var saveMode = remoteFiles.saveMode
    private var notebookKernel = remoteFiles.notebookKernel
    private var maxOpenSizeMb = remoteFiles.maxOpenSizeMb
    /**
     * Null before createComponent and after disposeUIResources; isModified, apply and reset then
     * skip the panel.
     */
    private var panel: DialogPanel? = null

    override fun getDisplayName() = "Jupyter General"

    override fun createComponent(): JComponent {
        // The selector is not bound through the DSL, so its value is set by hand before the panel
        // is built.
        interpreterSelector.path = snapshot.pythonExecutable
        val ui = panel {
            row("Python interpreter:") {
                cell(interpreterSelector.component)
                    .align(AlignX.FILL)
                    .comment("Project `.venv`/`.venv-dev`, the IDE's Python SDKs, detected " +
                        "system pythons, or Browse to any `python`. Leave blank to auto-detect.")
            }
            row("Max parallel kernels:") {
                intTextField(1..32)
                    .bindIntText({ snapshot.maxParallelKernels }, { snapshot.maxParallelKernels = it })
                    .comment("Over the limit, the least-recently-used kernels whose notebook is closed are shut down.")
            }
            row("Idle shutdown (seconds):") {
                intTextField(0..86400)
                    .bindIntText({ snapshot.idleShutdownSeconds }, { snapshot.idleShutdownSeconds = it })
                    .comment("0 disables idle shutdown. A kernel whose notebook is closed is shut down after this many seconds of inactivity.")
            }
            row {
                checkBox("Strip outputs on save")
                    .bindSelected({ snapshot.stripOutputsOnSave }, { snapshot.stripOutputsOnSave = it })
                    .comment("Write an output-free .ipynb to disk for clean git diffs. " +
                        "Outputs remain visible in the editor (not persisted).")
            }
            group("Remote Server Files") {
                row("Show in Project View:") {
                    comboBox(
                        RemoteFilesSettings.ShowServers.entries,
                        textListCellRenderer { it?.label },
                    )
                        .bindItem({ showServers }, { showServers = it ?: RemoteFilesSettings.ShowServers.ALL_SAVED })
                        .comment("Files of saved Jupyter servers appear as nodes in the Project View.")
                }
                row("Saving a file from a server:") {
                    comboBox(
                        RemoteFilesSettings.SaveMode.entries,
                        textListCellRenderer { it?.label },
                    )
                        .bindItem({ saveMode }, { saveMode = it ?: RemoteFilesSettings.SaveMode.UPLOAD_ON_SAVE })
                }
                row("Notebook opened from a server runs on:") {
                    comboBox(
                        RemoteFilesSettings.NotebookKernel.entries,
                        textListCellRenderer { it?.label },
                    )
                        .bindItem({ notebookKernel }, { notebookKernel = it ?: RemoteFilesSettings.NotebookKernel.SERVER_KERNEL })
                        .comment("With the server's kernel, relative paths in cells " +
                            "(open(\"data.csv\")) resolve next to the notebook on the server.")
                }
                row("Max size to open (MB):") {
                    intTextField(1..2048)
                        .bindIntText({ maxOpenSizeMb }, { maxOpenSizeMb = it })
                        .comment("Larger files are not opened from a server.")
                }
            }
        }
        ui.border = JBUI.Borders.empty(12)
        panel = ui
        return ui
    }

    override fun isModified() =
        panel?.isModified() == true || interpreterSelector.path != settings.state.pythonExecutable

    override fun apply() {
        panel?.apply()
        // The project view is refreshed only when the choice really changed, so an Apply without a
        // change causes no refresh.
        if (remoteFiles.showServers != showServers) {
            remoteFiles.showServers = showServers
            RemoteServerFiles.getInstance(project).refreshView()
        }
        remoteFiles.saveMode = saveMode
        // Changing which kernel server notebooks run on clears the remote kernel manager's
        // recorded failures.
        if (remoteFiles.notebookKernel != notebookKernel) {
            remoteFiles.notebookKernel = notebookKernel
            RemoteKernelManager.getInstance(project).clearFailures()
        }
        remoteFiles.maxOpenSizeMb = maxOpenSizeMb
        // The panel never writes this field, so it is copied from the selector before the new
        // State is built.
        snapshot.pythonExecutable = interpreterSelector.path
        settings.update(JupyterProjectSettings.State(
            pythonExecutable = snapshot.pythonExecutable,
            maxParallelKernels = snapshot.maxParallelKernels,
            idleShutdownSeconds = snapshot.idleShutdownSeconds,
            stripOutputsOnSave = snapshot.stripOutputsOnSave,
        ))
    }

    override fun reset() {
        showServers = remoteFiles.showServers
        saveMode = remoteFiles.saveMode
        notebookKernel = remoteFiles.notebookKernel
        maxOpenSizeMb = remoteFiles.maxOpenSizeMb
        // The snapshot is reloaded before panel.reset, so the bindings read the stored values and
        // not stale edits.
        snapshot.pythonExecutable = settings.state.pythonExecutable
        snapshot.maxParallelKernels = settings.state.maxParallelKernels
        snapshot.idleShutdownSeconds = settings.state.idleShutdownSeconds
        snapshot.stripOutputsOnSave = settings.state.stripOutputsOnSave
        panel?.reset()
        // Runs after the snapshot is restored, because the selector is outside the panel's reset.
        interpreterSelector.path = snapshot.pythonExecutable
    }

    override fun disposeUIResources() {
        // Lets the panel be collected; a later createComponent builds a new one.
        panel = null
    }
}
