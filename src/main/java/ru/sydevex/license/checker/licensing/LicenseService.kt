/*
 * Answers licensing queries for the whole application by combining the current product's flags
 * with the subscription state held by SubscriptionUtils. It also opens the matching dialog when a
 * plugin feature is used. Each check needs both the product condition and the subscription
 * condition, and && stops early, so SubscriptionUtils is not consulted when the product condition
 * is false.
 */
package ru.sydevex.license.checker.licensing

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.project.Project
import ru.sydevex.license.checker.licensing.free.showPaidFunctionalityDialog
import ru.sydevex.license.checker.licensing.free.showUnavailableInProductDialog
import ru.sydevex.license.checker.licensing.su.SubscriptionUtils
import ru.sydevex.license.checker.licensing.ui.showLicenseInfoOrActivationDialog
import ru.sydevex.license.checker.product.OpenIdeProduct

@Service(Service.Level.APP)
class LicenseService {
    /**
     * The overloads without a plugin id hold only when the current product is OPENIDE_PRO. The
     * plugin overloads instead ask whether the current product is entitled to that plugin.
     */
    fun hasActiveLicense() = OpenIdeProduct.current == OpenIdeProduct.OPENIDE_PRO && SubscriptionUtils.hasActiveLicense()

    fun hasLicense() = OpenIdeProduct.current == OpenIdeProduct.OPENIDE_PRO && SubscriptionUtils.hasLicense()

    fun hasActiveLicense(pluginId: PluginId) = OpenIdeProduct.current.isPluginEntitled(pluginId) && SubscriptionUtils.hasActiveLicense()

    fun hasLicense(pluginId: PluginId) = OpenIdeProduct.current.isPluginEntitled(pluginId) && SubscriptionUtils.hasLicense()

    fun hasActiveIdeLicense() = OpenIdeProduct.current.requiresLicense && SubscriptionUtils.hasActiveLicense()

    fun hasIdeLicense() = OpenIdeProduct.current.requiresLicense && SubscriptionUtils.hasLicense()

    fun isCommercial() = if (hasLicense()) SubscriptionUtils.isCommercial() else false

    fun showLicenseInfoDialog(project: Project) {
        showLicenseInfoOrActivationDialog(project)
    }

    /**
     * Returns true after showing the paid-functionality dialog or the unavailable-in-product
     * dialog. Otherwise no dialog is opened here, and the result is the negation of
     * SubscriptionUtils.noNeedToShowDialog.
     */
    fun showLicenseDialogIfNeeded(project: Project, pluginId: PluginId): Boolean {
        val product = OpenIdeProduct.current
        return when {
            !product.requiresLicense -> showPaidFunctionalityDialog(project, pluginId).let { true }
            !product.isPluginEntitled(pluginId) -> showUnavailableInProductDialog(project, pluginId).let { true }
            else -> !SubscriptionUtils.noNeedToShowDialog(project, pluginId)
        }
    }

    companion object {
        fun getInstance(): LicenseService = service()
    }
}
