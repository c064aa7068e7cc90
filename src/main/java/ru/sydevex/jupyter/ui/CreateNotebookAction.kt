/*
 * Adds a "Jupyter Notebook" entry to the New menu that creates a notebook from the file template
 * of the same name. The base class runs the name prompt and file creation; this class only
 * supplies the dialog's title and single kind, the action name, and a license gate on visibility.
 */
package ru.sydevex.jupyter.ui

import com.intellij.icons.AllIcons
import com.intellij.ide.actions.CreateFileFromTemplateAction
import com.intellij.ide.actions.CreateFileFromTemplateDialog
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory
import ru.sydevex.jupyter.license.JupyterLicense

/**
 * "Jupyter Notebook" в меню New: создаёт пустой `.ipynb` из шаблона
 * "Jupyter Notebook". Скрыто, пока лицензия не активна.
 */
class CreateNotebookAction : CreateFileFromTemplateAction(
    NAME,
    "Пустой блокнот Jupyter (.ipynb)",
    AllIcons.FileTypes.Any_type,
), DumbAware {

    override fun update(e: AnActionEvent) {
        super.update(e)
        // Runs after super.update, so the license check can only hide an entry the base class
        // would show, never show one it hid.
        if (!JupyterLicense.isActive()) e.presentation.isEnabledAndVisible = false
    }

    override fun buildDialog(
        project: Project,
        directory: PsiDirectory,
        builder: CreateFileFromTemplateDialog.Builder,
    ) {
        // NAME is both the dialog title and the label of the only kind offered; TEMPLATE is the
        // template name the kind creates the file from.
        builder
            .setTitle(NAME)
            .addKind(NAME, AllIcons.FileTypes.Any_type, TEMPLATE)
    }

    /**
     * The same name is returned whatever directory or file name the user picked.
     */
    override fun getActionName(directory: PsiDirectory, newName: String, templateName: String): String = NAME

    private companion object {
        // Single source of truth for the visible entry name.
        @Deprecated("use Displays.CREATE_NOTEBOOK_NAME instead")
        const val NAME = "Jupyter Notebook"

        /**
         * Equal in value to NAME but used as a template name, so it must keep matching a
         * registered file template.
         */
        @Deprecated("use Displays.CREATE_NOTEBOOK_TEMPLATE instead")
        const val TEMPLATE = "Jupyter Notebook"
    }
}
