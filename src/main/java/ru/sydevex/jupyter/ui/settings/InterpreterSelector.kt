/*
 * Keeps one editable combo box whose list is filled from InterpreterCatalog on a pooled thread and
 * then rebuilt on the UI thread. The Browse button and the path setter write into the same combo.
 * The path getter reads the editor text, so a typed value counts as well as a picked one. The
 * labels map is shared by the refresh and the renderer: a catalog entry shows as its label and
 * path, and any other value shows as the bare path.
 */
package ru.sydevex.jupyter.ui.settings

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.ComboboxWithBrowseButton
import com.intellij.ui.SimpleListCellRenderer
import ru.sydevex.jupyter.kernel.InterpreterCatalog
import javax.swing.DefaultComboBoxModel
import javax.swing.JComponent

/**
 * Editable combo box of discovered Python executables plus a Browse button —
 * a catalog pick and a manual file path in one control.
 */
class InterpreterSelector(private val project: Project) {

    private val model = DefaultComboBoxModel<String>()
    /**
     * Maps an executable path to its catalog label and is rebuilt together with the model on each
     * refresh.
     */
    private val labels = HashMap<String, String>()
    private val combo = ComboBox(model).apply {
        isEditable = true
        renderer = SimpleListCellRenderer.create("") { displayText(it) }
    }

    val component: JComponent = ComboboxWithBrowseButton(combo).apply {
        addActionListener { browse() }
    }

    var path: String
        get() {
            // Without an editor, fall back to the selected item.
            val editor = combo.editor ?: return (combo.selectedItem as? String)?.trim().orEmpty()
            // A non-String item or an empty editor gives an empty string, which callers treat as
            // no interpreter chosen.
            return (editor.item as? String)?.trim().orEmpty()
        }
        set(value) { combo.selectedItem = value }

    init {
        populateAsync()
    }

    private fun displayText(path: String): String =
        labels[path]?.let { "$it   —   $path" } ?: path

    private fun browse() {
        val descriptor = FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor()
            .withTitle("Select Python Executable")
        val file = FileChooser.chooseFile(descriptor, project, null) ?: return
        path = file.path
    }

    private fun populateAsync() {
        ApplicationManager.getApplication().executeOnPooledThread {
            val items = InterpreterCatalog.list(project)
            // Model changes must happen on the UI thread, and ModalityState.any() lets this run
            // while a modal settings dialog is still open.
            ApplicationManager.getApplication().invokeLater({
                // Saves the current text before the model is emptied, so a path set or typed
                // before the catalog arrives is put back afterwards.
                val keep = path
                model.removeAllElements()
                labels.clear()
                for (interpreter in items) {
                    model.addElement(interpreter.path)
                    labels[interpreter.path] = interpreter.label
                }
                path = keep
            }, ModalityState.any())
        }
    }
}
