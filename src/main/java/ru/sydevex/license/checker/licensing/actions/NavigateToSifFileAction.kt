/*
 * Adds a hidden action that opens the system file manager at the license's sif file. It appears
 * only when invoked from Go to Action and a registry key is on. A missing file produces a warning
 * notification that shows the expected path.
 */
package ru.sydevex.license.checker.licensing.actions

import com.intellij.ide.actions.RevealFileAction
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.util.registry.Registry
import java.nio.file.Files
import ru.sydevex.license.checker.LicensingResourceBundle
import ru.sydevex.license.checker.licensing.sm.HNotificationManager
import ru.sydevex.license.checker.licensing.sm.SubscriptionManager

private const val NAVIGATE_TO_SIF_ACTION_KEY = "navigate.to.sif.action.enabled"

/**
 * Доступно только из `GoToAction` при включённом ключе реестра.
 * Показывает `sif` файл лицензии через RevealFileAction.
 */
class NavigateToSifFileAction : AnAction() {
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    super.update(e)
    // Any other place, such as a menu or toolbar, hides the action even when the key is on.
    e.presentation.isEnabledAndVisible =
      e.place == "GoToAction" && Registry.`is`(NAVIGATE_TO_SIF_ACTION_KEY)
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return

    val sifPath = SubscriptionManager.getInstance().sifFilePath
    // Checked before revealing, so the user gets a warning naming the path rather than a file
    // manager opened on a file that does not exist.
    if (!Files.exists(sifPath)) {
      HNotificationManager.getInstance(project).showNotification(
        LicensingResourceBundle.message("action.navigateToSif.notFound", sifPath),
        NotificationType.WARNING,
      )
      return
    }

    RevealFileAction.openFile(sifPath)
  }
}
