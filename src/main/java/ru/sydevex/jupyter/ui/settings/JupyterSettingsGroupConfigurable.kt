package ru.sydevex.jupyter.ui.settings

import com.intellij.ide.DataManager
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ex.Settings
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.JBUI

import java.awt.Component

import javax.swing.JComponent

/**
 * The "Jupyter" group node in the IDE Settings tree (parent of "Jupyter General" and "Jupyter Servers").
 * It carries no own settings; [createComponent] shows a brief description plus one link per child page,
 * each with a short comment, that jumps straight to that child.
 */
class JupyterSettingsGroupConfigurable : Configurable {

  override fun getDisplayName(): String = "Jupyter"

  /**
   * This group has no state of its own, so it is never modified and apply has nothing to write.
   */
  override fun isModified(): Boolean = false

  override fun apply() {}

  override fun createComponent(): JComponent {
    val panel = panel {
      row {
        label("Jupyter notebook settings:")
      }
      row {
        link(GENERAL_NAME) { open(it.source as? Component, GENERAL_ID) }
      }.rowComment("Interpreter, kernels, saving, files of remote servers")
      row {
        link(SERVERS_NAME) { open(it.source as? Component, SERVERS_ID) }
      }.rowComment("The IDE-Managed Server's execution mode, remote Jupyter servers")
    }
    panel.border = JBUI.Borders.empty(12)
    return panel
  }

  /** Selects the settings-tree node with id [id] (a real child page of this group). */
  private fun open(source: Component?, id: String) {
    // Without a source component or a settings context, the click is silently ignored.
    val ctx = source?.let { DataManager.getInstance().getDataContext(it) } ?: return
    val settings = Settings.KEY.getData(ctx) ?: return
    settings.find(id)?.let { settings.select(it) }
  }

  companion object {
    /**
     * The IDs must match the registered child pages; otherwise find returns null and the link does
     * nothing.
     */
    const val GENERAL_ID: String = "ru.sydevex.jupyter.settings.general"
    const val GENERAL_NAME: String = "Jupyter General"

    const val SERVERS_ID: String = "ru.sydevex.jupyter.settings.servers"
    const val SERVERS_NAME: String = "Jupyter Servers"
  }
}
