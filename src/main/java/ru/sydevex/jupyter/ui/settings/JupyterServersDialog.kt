/*
 * Shows the same master-details editor as the settings page in a dialog. doValidate reports its
 * validation result, and apply runs only when OK is pressed, before the dialog closes.
 */
package ru.sydevex.jupyter.ui.settings

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.util.ui.JBUI
import javax.swing.JComponent

private const val IDE_MANAGED_NAME = "IDE-Managed Server"

/**
 * Dialog with the same master-details as the settings page,
 * committed on OK.
 */
class JupyterServersDialog(private val project: Project) : DialogWrapper(project) {

    private val master = JupyterServersMasterDetails(project)

    init {
        title = "Jupyter Servers"
        // DialogWrapper.init() builds the center panel, so it runs after the title is set and
        // after master has been created.
        init()
    }

    override fun createCenterPanel(): JComponent {
        val component = master.createComponent()
        master.reset()
        component.preferredSize = JBUI.size(720, 460)
        return component
    }

    override fun doValidate(): ValidationInfo? = master.validate()

    override fun doOKAction() {
        // Applies before super.doOKAction closes the dialog.
        master.apply()
        super.doOKAction()
    }

    override fun dispose() {
        // Releases the master-details UI before the dialog's own disposal.
        master.disposeUIResources()
        super.dispose()
    }
}
