/*
 * Settings page for the IDE-managed Jupyter server. Autodetect and mode live in observable
 * properties that drive both row visibility and change detection, while password, environment and
 * arguments are plain Swing fields. createOptionsPanel fills the fields from
 * IdeManagedServerSettings and starts the asynchronous password load. isModified compares the UI
 * with the settings and with the last known password. apply writes the settings back, stores a
 * changed password on a pooled thread, unbinds managed-server sessions, stops managed servers and
 * refreshes the status bar widget.
 */
package ru.sydevex.jupyter.ui.settings

import com.intellij.execution.configuration.EnvironmentVariablesTextFieldWithBrowseButton
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.NamedConfigurable
import com.intellij.ui.components.JBPasswordField
import com.intellij.ui.components.JBTextField
import com.intellij.ui.components.fields.ExpandableTextField
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.columns
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.layout.ComponentPredicate
import javax.swing.JComponent
import ru.sydevex.jupyter.kernel.KernelManager
import ru.sydevex.jupyter.kernel.ManagedJupyterServers
import ru.sydevex.jupyter.remote.RemoteKernelManager
import ru.sydevex.jupyter.settings.IdeManagedServerSettings
import ru.sydevex.jupyter.settings.IdeManagedServerSettings.Mode
import ru.sydevex.jupyter.settings.JupyterServerTokens
import ru.sydevex.jupyter.ui.KernelStatusBarWidget

/** The "IDE-Managed Server" server-entry settings page. */
internal class IdeManagedServerConfigurable(private val project: Project) : NamedConfigurable<Any>(false, null) {
    /**
     * A fixed object returned as the editable object; the page edits no domain object of its own.
     */
    private val marker = Any()
    private val settings = IdeManagedServerSettings.getInstance(project)

    /**
     * Seeded from the stored settings. The checkbox and segmented button bind to these properties,
     * and the visibility predicates listen to them.
     */
    private val autodetect = AtomicBooleanProperty(settings.autodetect)
    private val mode = AtomicProperty(settings.mode)

    private val password = JBPasswordField()
    private val environment = EnvironmentVariablesTextFieldWithBrowseButton()
    private val arguments = ExpandableTextField()

    /** The server password as saved in the store, loaded asynchronously. */
    private var initialPassword = ""

    override fun getEditableObject(): Any = marker
    override fun getBannerSlogan(): String = "IDE-Managed Server"
    override fun getDisplayName(): String = "IDE-Managed Server"
    override fun setDisplayName(name: String) {}

    /**
     * The password is compared with the last value loaded or saved, not re-read from the store.
     */
    override fun isModified(): Boolean =
        autodetect.get() != settings.autodetect ||
            mode.get() != settings.mode ||
            environmentText() != settings.environment ||
            arguments.text != settings.arguments ||
            String(password.password) != initialPassword

    override fun apply() {
        // An unchanged page restarts nothing.
        if (!isModified) return
        // Captured before the mode is written, so a switch into JupyterLab can be detected below.
        val wasLab = settings.usesJupyterLab
        settings.autodetect = autodetect.get()
        settings.mode = mode.get()
        settings.environment = environmentText()
        settings.arguments = arguments.text
        if (String(password.password) != initialPassword) {
            // Updated at once, so isModified turns false without waiting for the store write.
            initialPassword = String(password.password)
            // The password is stored off the EDT.
            val value = initialPassword
            ApplicationManager.getApplication().executeOnPooledThread {
                JupyterServerTokens.setPassword(IdeManagedServerSettings.passwordKey(project), value)
            }
        }
        // Drop sessions bound to the managed server and stop its servers.
        RemoteKernelManager.getInstance(project).unbindWhere { it.serverId == "ide-managed-jupyterlab" }
        ManagedJupyterServers.getInstance(project).stopAll()
        // Switching to JupyterLab shuts down all kernels in the background.
        if (!wasLab && settings.usesJupyterLab) {
            KernelManager.getInstance(project).shutdownAllInBackground()
        }
        KernelStatusBarWidget.refresh(project)
    }

    override fun createOptionsPanel(): JComponent {
        val nameField = JBTextField("IDE-Managed Server").apply { isEditable = false }
        // The stored semicolon-separated string is parsed into the map that the environment field
        // edits. environmentText joins it back.
        environment.envs = IdeManagedServerSettings.parseEnvironment(settings.environment)
        arguments.text = settings.arguments
        // Started on each panel build. The field stays empty until the load posts its result back.
        loadPasswordAsync()

        // custom shows the Custom Settings group only while autodetect is off. lab and kernel then
        // pick which rows inside that group appear.
        val custom = predicate(autodetect) { !it }
        val lab = predicate(mode) { it == Mode.JUPYTER_LAB }
        val kernel = predicate(mode) { it == Mode.IPYKERNEL }

        return panel {
            row("Name:") {
                cell(nameField).columns(36).align(AlignX.FILL)
            }
            row("") { checkBox("Autodetected execution mode").bindSelected(autodetect) }
            row("") {
                comment(
                    "The IDE automatically selects the execution method for Jupyter notebooks.<br>" +
                        "To configure the server manually, clear this checkbox and adjust the settings.",
                )
            }.visibleIf(predicate(autodetect) { it })
            group("Custom Settings", false) {
                row("Execution mode:") {
                    segmentedButton(Mode.entries) { text = it.label }.bind(mode)
                }
                row("Password:") {
                    cell(password)
                        .columns(36)
                        .align(AlignX.FILL)
                        .comment("Protects the server's login in a browser; the IDE connects with its own token.")
                }.visibleIf(lab)
                row("Environment variables:") {
                    cell(environment)
                        .columns(36)
                        .align(AlignX.FILL)
                        .comment("Separate variables with semicolon: VAR=value; VAR1=value1")
                }.visibleIf(lab)
                row("Command line arguments:") {
                    cell(arguments)
                        .columns(36)
                        .align(AlignX.FILL)
                        .comment("Extra jupyter lab arguments; they replace the IDE's (e.g. --port=8889).")
                }.visibleIf(lab)
                row("") {
                    comment(
                        "The IPython kernel is ready to use. No setup required.<br><br>" +
                            "Please note:<br>" +
                            "— IPyKernel supports only Python notebooks<br>" +
                            "— 'Open in JupyterLab' is not available with IPyKernel",
                    )
                }.visibleIf(kernel)
            }.visibleIf(custom)
        }
    }

    /**
     * Joins the variables in map iteration order with no spaces. For example, A=1 and B=2 give
     * "A=1;B=2".
     */
    private fun environmentText(): String =
        environment.envs.entries.joinToString(";") { "${it.key}=${it.value}" }

    /**
     * Adapts an observable property to the UI DSL's ComponentPredicate. invoke tests the current
     * value, and each change re-runs test and passes the result to the listener.
     */
    private fun <T> predicate(property: ObservableProperty<T>, test: (T) -> Boolean): ComponentPredicate =
        object : ComponentPredicate() {
            override fun invoke(): Boolean = test(property.get())
            override fun addListener(listener: (Boolean) -> Unit) = property.afterChange { listener(test(it)) }
        }

    /** Loads the stored password off the EDT; the field text is set back on the EDT once known. */
    private fun loadPasswordAsync() {
        ApplicationManager.getApplication().executeOnPooledThread {
            val stored = JupyterServerTokens.getPassword(IdeManagedServerSettings.passwordKey(project)).orEmpty()
            // ModalityState.any() lets this update run while the modal settings dialog is open.
            ApplicationManager.getApplication().invokeLater({
                initialPassword = stored
                password.text = stored
            }, ModalityState.any())
        }
    }
}
