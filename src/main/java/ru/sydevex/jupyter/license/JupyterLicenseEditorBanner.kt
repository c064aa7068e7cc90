/*
 * Adds a warning banner to .ipynb editors while the license check fails, offering an activation
 * link. The link shows the provider's license dialog, clears the cached answer and refreshes
 * banners, and if the license is then active, closes and reopens the file so its editors are
 * created again.
 */
package ru.sydevex.jupyter.license

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.EditorNotificationPanel
import com.intellij.ui.EditorNotificationProvider
import java.util.function.Function
import javax.swing.JComponent

class JupyterLicenseEditorBanner : EditorNotificationProvider, DumbAware {

    override fun collectNotificationData(project: Project, file: VirtualFile): Function<in FileEditor, out JComponent?>? {
        if (file.isDirectory || file.extension != "ipynb") return null
        if (JupyterLicense.isActive()) return null

        return Function<FileEditor, JComponent?> {
            EditorNotificationPanel(it, EditorNotificationPanel.Status.Warning).apply {
                text = "Jupyter notebooks require an active OpenIDE subscription — showing the raw .ipynb JSON"
                createActionLabel("Activate license…") {
                    LicenseAdapterService.provider.showLicenseDialogIfNeeded(project)
                    JupyterLicense.refreshUi()
                    if (JupyterLicense.isActive()) {
                        val fem = FileEditorManager.getInstance(project)
                        // The file is closed first because openFile on a file that is already open
                        // only focuses the existing editor.
                        fem.closeFile(file)
                        fem.openFile(file, true)
                    }
                }
            }
        }
    }
}
