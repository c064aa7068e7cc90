/*
 * Reacts to subscription notifications for one project by showing either the renewal dialog or a
 * warning dialog. The warnings are built from localized messages filled with the current product's
 * name and store URL. A trial about to expire and an expired trial open the renewal dialog, in
 * renewal or expired mode. Paid subscriptions that are about to expire, have expired or are banned
 * get a plain warning instead, queued through invokeLater rather than shown inline.
 */
package ru.sydevex.license.checker.licensing.event

import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import ru.sydevex.license.checker.LicensingResourceBundle
import ru.sydevex.license.checker.licensing.free.RenewalDialogMode
import ru.sydevex.license.checker.licensing.free.RenewalDialogSource
import ru.sydevex.license.checker.licensing.free.showRenewalDialog
import ru.sydevex.license.checker.licensing.lc.SubscriptionNotificationsListener
import ru.sydevex.license.checker.licensing.su.SubscriptionDateUtils
import ru.sydevex.license.checker.product.OpenIdeProduct

class SubscriptionNotificationsEventHandler(private val project: Project) : SubscriptionNotificationsListener {

    /**
     * For a trial the days count is ignored and the renewal dialog opens; a paid subscription gets
     * a warning whose wording depends on the days left.
     */
    override fun subscriptionAboutToExpire(days: Long, trial: Boolean) {
        if (trial) {
            showRenewalDialog(
                project,
                RenewalDialogSource.BANNER,
                RenewalDialogMode.RENEWAL
            )
        } else {
            // Picks the phrase for the remaining time: 0 gives the today text, 1 gives tomorrow,
            // and any other value such as 5 fills the days template with 5 and
            // SubscriptionDateUtils.formatDaysText(5).
            val param = when (days) {
                0L -> LicensingResourceBundle.message("SE.aboutTo.today")
                1L -> LicensingResourceBundle.message("SE.aboutTo.tomorrow")
                else -> LicensingResourceBundle.message(
                    "SE.aboutTo.days",
                    days,
                    SubscriptionDateUtils.formatDaysText(days)
                )
            }

            val product = OpenIdeProduct.current

            // The chosen phrase goes in as the second argument, between the product name and the
            // store URL.
            val message = LicensingResourceBundle.messageWithoutHtml(
                "SE.aboutTo",
                product.displayName,
                param,
                product.storeUrl
            )

            val title = LicensingResourceBundle.message(
                "TSE.title", product.displayName
            )

            showIdeaMessageDialog(message, title)
        }
    }

    override fun trialSubscriptionExpired() {
        showRenewalDialog(
            project,
            RenewalDialogSource.TRIAL_EXPIRED,
            RenewalDialogMode.EXPIRED
        )
    }

    override fun subscriptionExpired() {
        val product = OpenIdeProduct.current

        val message = LicensingResourceBundle.message(
            "SE.done",
            product.displayName,
            product.storeUrl
        )

        val title = LicensingResourceBundle.message(
            "SE.title",
            product.displayName
        )

        showIdeaMessageDialog(message, title)
    }

    /**
     * A ban reuses the expiry title and differs from subscriptionExpired only in its message key.
     */
    override fun subscriptionBanned() {
        val product = OpenIdeProduct.current

        val message = LicensingResourceBundle.message(
            "SE.banned",
            product.displayName,
            product.storeUrl
        )

        val title = LicensingResourceBundle.message(
            "SE.title",
            product.displayName
        )

        showIdeaMessageDialog(message, title)
    }

    /**
     * Defers the modal warning through invokeLater, so the caller returns at once and the dialog
     * appears later on the UI thread.
     */
    private fun showIdeaMessageDialog(message: String, title: String) {
        invokeLater { Messages.showWarningDialog(message, title) }
    }
}
