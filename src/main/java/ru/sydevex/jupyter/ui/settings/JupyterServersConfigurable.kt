/*
 * Wraps JupyterServersMasterDetails as a settings page, creating it with the component and
 * dropping it on dispose. Validation runs before apply, and a failure message becomes a
 * ConfigurationException, so nothing is written.
 */
package ru.sydevex.jupyter.ui.settings

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.project.Project
import javax.swing.JComponent

/** Settings page of saved Jupyter servers. */
class JupyterServersConfigurable(private val project: Project) : Configurable {

    private var master: JupyterServersMasterDetails? = null

    override fun getDisplayName() = "Jupyter Servers"

    override fun createComponent(): JComponent {
        val details = JupyterServersMasterDetails(project)
        master = details
        val component = details.createComponent()
        // Called right after creation so the new component starts from the stored servers.
        details.reset()
        return component
    }

    override fun isModified() = master?.isModified() == true

    override fun apply() {
        val details = master ?: return
        // Throwing here makes the settings dialog show the message and stop the apply.
        details.validate()?.let { throw ConfigurationException(it.message) }
        details.apply()
    }

    override fun reset() {
        master?.reset()
    }

    override fun disposeUIResources() {
        master?.disposeUIResources()
        master = null
    }
}
