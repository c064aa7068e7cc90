// Stand-in for the IntelliJ Platform: the Settings › Plugins page, listing the plug-ins the host has.
package com.intellij.ide.plugins

import com.intellij.openapi.options.Configurable
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

class PluginManagerConfigurable : Configurable {
    override fun getDisplayName(): String = "Plugins"

    override fun createComponent(): JComponent = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        for (plugin in PluginManagerCore.plugins) add(JLabel("${plugin.name} (${plugin.pluginId.idString})"))
    }

    override fun isModified(): Boolean = false

    /**
     * Does nothing; the platform applies enable, disable and install changes.
     */
    override fun apply() = Unit
}
