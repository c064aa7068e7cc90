/*
 * Adds a test action that opens the upgrade-to-PRO dialog as if a paid feature had been used,
 * shown only when a registry key is set.
 */
package ru.sydevex.license.checker.licensing.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.util.registry.Registry
import ru.sydevex.license.checker.licensing.free.UpgradeSource
import ru.sydevex.license.checker.licensing.free.UpgradeToProDialog

class ShowNeedLicenseAction : AnAction() {
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    super.update(e)
    // With the key on, the presentation keeps whatever state the base update leaves it in.
    if (!Registry.`is`("test.license.actions")) {
      e.presentation.isEnabledAndVisible = false
      return
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    UpgradeToProDialog(project, UpgradeSource.PAID_FEATURE).show()
  }
}
