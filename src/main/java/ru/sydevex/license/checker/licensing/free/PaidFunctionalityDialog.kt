package ru.sydevex.license.checker.licensing.free

import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.project.Project
import ru.sydevex.license.checker.licensing.ui.showLicenseInfoOrActivationDialog
import ru.sydevex.license.checker.product.OpenIdeProduct

/**
 * Both branches go through invokeLater, so the dialog opens later on the UI thread and this
 * returns at once. The upgrade dialog is skipped only when a license is required and trial is
 * unsupported.
 */
fun showPaidFunctionalityDialog(project: Project, pluginId: PluginId) {
    if (OpenIdeProduct.current.trialSupported || !OpenIdeProduct.current.requiresLicense) {
        // Trial поддерживается или лицензия не обязательна — предлагаем перейти на Pro
        invokeLater { UpgradeToProDialog(project, UpgradeSource.PAID_FEATURE, pluginId).show() }
    } else {
        // Лицензия обязательна и trial не поддерживается — показываем диалог активации
        invokeLater { showLicenseInfoOrActivationDialog(project) }
    }
}
