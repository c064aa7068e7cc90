// Stand-in for the IntelliJ Platform: the open settings dialog: its pages by id, and which one is shown.
package com.intellij.openapi.options.ex

import com.intellij.ide.plugins.attr
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.extensions.ExtensionsRegistry
import com.intellij.openapi.extensions.HostReflection
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.HostQuestions

class Settings(private val pages: Map<String, Lazy<Configurable>>) {
    /** The page shown now. */
    @Volatile
    var selected: Configurable? = null
        private set

    fun find(id: String): Configurable? = pages[id]?.value

    /**
     * In this stub, select only records and prints the page and returns nothing, where IntelliJ
     * switches the dialog's shown page and returns a callback.
     */
    fun select(configurable: Configurable?) {
        selected = configurable
        HostQuestions.out.println("[settings] showing ${configurable?.displayName}")
    }

    companion object {
        /** The pages plugin.xml registers (projectConfigurable with [project], applicationConfigurable), each made on first use. */
        @JvmStatic
        fun ofRegisteredPages(project: Project?): Settings {
            val eps = listOfNotNull("com.intellij.applicationConfigurable", project?.let { "com.intellij.projectConfigurable" })
            val pages = eps.flatMap { ExtensionsRegistry.declarations(it) }.mapNotNull { d ->
                val id = d.element.attr("id") ?: return@mapNotNull null
                val cls = d.element.attr("instance") ?: return@mapNotNull null
                id to lazy {
                    HostReflection.newInstance(Class.forName(cls, true, d.plugin.classLoader), *listOfNotNull(project).toTypedArray()) as Configurable
                }
            }
            return Settings(pages.toMap())
        }


        /** The dialog's Settings, in the data context of its components. */
        @JvmField
        val KEY: DataKey<Settings> = DataKey.create("SettingsEditor")
    }
}
