/*
 * Shows a warning banner over any file for which MissingPackageService holds a module name, and
 * installs the matching package on request. collectNotificationData reads the stash and returns a
 * builder for the panel. The install action resolves the interpreter and runs PipInstaller on a
 * background task, then goes back to the UI thread to clear the stash, refresh the notifications
 * and report the result. Both ways of clearing end with updateNotifications, so the provider is
 * asked again, finds nothing stashed, returns null, and the banner goes away.
 */
package ru.sydevex.jupyter.ui

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.EditorNotificationPanel
import com.intellij.ui.EditorNotificationProvider
import com.intellij.ui.EditorNotifications
import java.util.function.Function
import javax.swing.JComponent
import ru.sydevex.jupyter.kernel.PipInstaller
import ru.sydevex.jupyter.kernel.PythonInterpreterResolver
import ru.sydevex.jupyter.output.MissingModuleDetector

/**
 * Editor banner shown on a file with a stashed missing package ([MissingPackageService]). It names the
 * module (and its PyPI package when that differs) and offers [PipInstaller.install] into the project's
 * resolved interpreter, reporting the result in a dialog; on success, or on "Dismiss", it clears itself.
 */
class MissingPackageEditorBanner : EditorNotificationProvider {

    override fun collectNotificationData(project: Project, file: VirtualFile): Function<in FileEditor, out JComponent>? {
        // A null result means no banner; that happens whenever nothing is stashed for the file,
        // whether it was never set or has been cleared.
        val module = MissingPackageService.getInstance(project).get(file) ?: return null
        // The package name is worked out once and used for both the label and the install, so pip
        // is given the package name rather than the import name.
        val pkg = MissingModuleDetector.pipPackageFor(module)
        return Function { fileEditor -> buildPanel(project, file, fileEditor, module, pkg) }
    }

    private fun buildPanel(
        project: Project, file: VirtualFile, fileEditor: FileEditor, module: String, pkg: String,
    ): JComponent {
        val panel = EditorNotificationPanel(fileEditor, EditorNotificationPanel.Status.Warning)
        // The hint appears only when the detector maps the module to a differently named package;
        // otherwise the label names the module alone.
        val pkgHint = if (pkg != module) " (PyPI package “$pkg”)" else ""
        panel.text = "Python package “$module” is not installed$pkgHint"
        panel.createActionLabel("Install with pip") { installPackage(project, file, pkg) }
        panel.createActionLabel("Dismiss") {
            MissingPackageService.getInstance(project).clear(file)
            EditorNotifications.getInstance(project).updateNotifications(file)
        }
        return panel
    }

    private fun installPackage(project: Project, file: VirtualFile, pkg: String) {
        // The task is cancellable, and pip runs off the UI thread so the editor stays responsive.
        ProgressManager.getInstance().run(object : Task.Backgroundable(project, "Installing $pkg", true) {
            override fun run(indicator: ProgressIndicator) {
                val python = PythonInterpreterResolver.resolve(project)
                if (python == null) {
                    // Dialogs must be shown on the UI thread, so the error is posted with
                    // invokeLater and the background run stops.
                    ApplicationManager.getApplication().invokeLater {
                        Messages.showErrorDialog(project,
                            "No Python interpreter found to install “$pkg” into. Set one in Tools → Jupyter.",
                            "Install Package")
                    }
                    return
                }
                // This call blocks the background thread until pip finishes, and its result
                // carries a success flag and a log.
                val res = PipInstaller.install(python, pkg)
                ApplicationManager.getApplication().invokeLater {
                    // The stash is cleared only on success; after a failure the banner stays, so
                    // the user can try again.
                    if (res.success) {
                        MissingPackageService.getInstance(project).clear(file)
                        // This asks the provider again, which now returns null and removes the
                        // banner.
                        EditorNotifications.getInstance(project).updateNotifications(file)
                        Messages.showInfoMessage(project,
                            "Installed “$pkg” — re-run the cell.", "Install Package")
                    } else {
                        Messages.showErrorDialog(project, "Failed to install “$pkg”:\n${res.log}", "Install Package")
                    }
                }
            }
        })
    }
}
