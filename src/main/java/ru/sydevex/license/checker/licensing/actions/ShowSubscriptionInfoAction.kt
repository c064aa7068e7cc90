/*
 * Adds the action that opens license information or the activation dialog for the current product.
 * The action is shown only for products that require a license, and its text names the product.
 */
package ru.sydevex.license.checker.licensing.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import ru.sydevex.license.checker.LicensingResourceBundle
import ru.sydevex.license.checker.licensing.ui.showLicenseInfoOrActivationDialog
import ru.sydevex.license.checker.product.OpenIdeProduct

class ShowSubscriptionInfoAction : AnAction() {
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    showLicenseInfoOrActivationDialog(project)
  }

  override fun update(e: AnActionEvent) {
    super.update(e)
    val product = OpenIdeProduct.current
    e.presentation.isEnabledAndVisible = product.requiresLicense
    // Text is set only when visible, so products without licensing keep the default text.
    if (product.requiresLicense) {
      e.presentation.text = LicensingResourceBundle.message("action.subscriptionInfo.text", product.displayName)
    }
  }
}
