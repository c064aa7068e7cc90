@file:JvmName("UpgradeToProDialogKt")

package ru.sydevex.license.checker.licensing.free

import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.project.Project

/**
 * Показывает диалог апгрейда до Pro в EDT.
 */
fun showUpgradeToProDialog(
  project: Project,
  source: UpgradeSource
) {
  // Construction also runs here, so any thread may call this.
  invokeLater {
    UpgradeToProDialog(project, source).show()
  }
}
