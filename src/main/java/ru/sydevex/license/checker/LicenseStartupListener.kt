package ru.sydevex.license.checker

import com.intellij.ide.AppLifecycleListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager

import ru.sydevex.license.checker.licensing.LicenseService
import ru.sydevex.license.checker.licensing.free.RenewalDialog
import ru.sydevex.license.checker.licensing.free.RenewalDialogSource
import ru.sydevex.license.checker.licensing.free.UpgradeSource
import ru.sydevex.license.checker.licensing.free.UpgradeToProDialog
import ru.sydevex.license.checker.licensing.sm.SubscriptionManager
import ru.sydevex.license.checker.licensing.ui.refreshAboutDialogLicenseInfo
import ru.sydevex.license.checker.licensing.ui.showActivateLicenseDialog
import ru.sydevex.license.checker.product.OpenIdeProduct
import ru.sydevex.license.checker.util.TaskUtils

/**
 * Startup listener that enforces a valid IDE license.
 *
 * On launch, for products that require a license ([OpenIdeProduct.requiresLicense]) and have no
 * active IDE license yet, the listener:
 *  1. refreshes the subscription info if a license key is stored, and stops if it became active,
 *  2. otherwise shows the trial-aware upgrade or renewal dialog for products with a trial, or the
 *     license activation dialog for the rest,
 *  3. exits the IDE if there is still no active IDE license,
 *  4. refreshes the license info shown in the About dialog.
 */
class LicenseStartupListener : AppLifecycleListener {

    override fun appStarted() {
        val product = OpenIdeProduct.current
        // Products without a license requirement skip the check.
        if (!product.requiresLicense) return

        val licenseService = LicenseService.getInstance()
        // An already-active license: nothing to check, no dialog, no refresh.
        if (licenseService.hasActiveIdeLicense()) return

        // invokeAndWait blocks appStarted until every dialog closes, so the exit check below sees
        // the license state the user's choice left behind.
        ApplicationManager.getApplication().invokeAndWait({
            val project = ProjectManager.getInstance().defaultProject
            if (licenseService.hasIdeLicense()) {
                // A license key is stored but not active: refresh the subscription info and
                // re-check before showing any dialog.
                refreshLicense(project)
                // This leaves only the lambda; the exit check and the About refresh below still
                // run.
                if (licenseService.hasActiveIdeLicense()) return@invokeAndWait
            }
            if (product.trialSupported) {
                // An expired trial gets the renewal dialog, everyone else the upgrade offer.
                showTrialAwareDialog(project, licenseService)
            } else {
                // Products without a trial go straight to license activation.
                showActivateLicenseDialog(project)
            }
        }, ModalityState.nonModal())

        // Still no valid IDE license after all of the above: exit.
        if (!licenseService.hasActiveIdeLicense()) ApplicationManager.getApplication().exit()

        // Refresh the About dialog so it reflects the current license state.
        refreshAboutDialogLicenseInfo()
    }

    /**
     * Refreshes the stored subscription info via [SubscriptionManager.refreshSubscriptionInfo]
     * in a synchronous progress task.
     */
    private fun refreshLicense(project: Project) {
        // The refresh finishes before this call returns, so the re-check that follows sees the
        // refreshed subscription info.
        TaskUtils.executeSync(
            LicensingResourceBundle.message("licensing.startup.refresh.progress"),
            project
        ) { SubscriptionManager.getInstance().refreshSubscriptionInfo() }
    }

    /**
     * Shows the Pro upsell dialog at startup.
     *
     * A stored subscription whose trial has expired gets the renewal dialog; in every other case
     * the upgrade offer for a new user is shown.
     */
    private fun showTrialAwareDialog(project: Project, licenseService: LicenseService) {
        // A stored key is checked again here because the refresh above may have run without
        // activating it.
        if (licenseService.hasIdeLicense()) {
            val subscription = SubscriptionManager.getInstance().decodeSubscriptionInfo()
            // A null subscription is treated as not a trial, so the user gets the new-user upgrade
            // offer.
            if (subscription?.isTrial == true && subscription.isExpired) {
                RenewalDialog(project, RenewalDialogSource.TRIAL_EXPIRED).show()
                return
            }
        }
        // Reached both with no stored key and with a stored key that is not an expired trial.
        UpgradeToProDialog(project, UpgradeSource.NEW_USER).show()
    }

}
