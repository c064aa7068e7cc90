// Stand-in for the IntelliJ Platform: showing one settings page in a dialog (printed and answered like every dialog),
// a registered one with the settings dialog's pages behind it.
package com.intellij.openapi.options

import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.extensions.HostReflection
import com.intellij.openapi.options.ex.Settings
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.HostQuestions
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

class ShowSettingsUtil private constructor() {
    /** True when the page was applied (the dialog closed with OK). */
    fun editConfigurable(project: Project?, configurable: Configurable): Boolean = edit(project, configurable, null)

    /** [settings]: the settings dialog the page is shown in, in its components' data context. */
    private fun edit(project: Project?, configurable: Configurable, settings: Settings?): Boolean {
        val dialog = object : DialogWrapper(project, true) {
            init {
                title = configurable.displayName
                init()
            }

            override fun createCenterPanel(): JComponent = object : JPanel(BorderLayout()), UiDataProvider {
                init {
                    add(configurable.createComponent(), BorderLayout.CENTER)
                }

                override fun uiDataSnapshot(sink: DataSink) {
                    sink[Settings.KEY] = settings
                }
            }
        }
        configurable.reset()
        try {
            if (!dialog.showAndGet()) return false
            if (configurable.isModified) configurable.apply()
            return true
        } catch (e: ConfigurationException) {
            HostQuestions.out.println("  (${e.message})")
            return false
        } finally {
            configurable.disposeUIResources()
        }
    }

    /** Shows the settings page of that class, made for [project]. */
    fun <T : Configurable> showSettingsDialog(project: Project?, configurableClass: Class<T>) {
        // This stub builds a new instance of the class, with the project as its constructor
        // argument when there is one; IntelliJ looks the page up among the registered
        // configurables instead.
        editConfigurable(project, HostReflection.newInstance(configurableClass, *listOfNotNull(project).toTypedArray()))
    }

    /** Shows the registered settings page with id [nameToSelect] (plugin.xml projectConfigurable/applicationConfigurable). */
    fun showSettingsDialog(project: Project?, nameToSelect: String) {
        val settings = Settings.ofRegisteredPages(project)
        val page = settings.find(nameToSelect) ?: run {
            HostQuestions.out.println("[settings] no page $nameToSelect")
            return
        }
        settings.select(page)
        // This stub shows only the selected page in a dialog of its own, where IntelliJ opens the
        // whole settings dialog at that page.
        edit(project, page, settings)
    }

    companion object {
        private val instance = ShowSettingsUtil()

        @JvmStatic
        fun getInstance(): ShowSettingsUtil = instance
    }
}
