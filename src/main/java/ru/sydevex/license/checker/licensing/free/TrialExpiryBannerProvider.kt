/*
 * Decides, each time editor notifications are collected for a file, whether to show a trial-expiry
 * banner, and builds it. collectNotificationData filters by product, license, subscription state
 * and remaining days, then checks per-range flags in LicensingConfigState. isBannerShownForRange
 * and markBannerShown share one day-to-flag mapping, so a dismissal hides the banner until the
 * days reach the next range.
 */
package ru.sydevex.license.checker.licensing.free

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.EditorNotificationPanel
import com.intellij.ui.EditorNotificationProvider
import com.intellij.ui.EditorNotifications
import java.util.function.Function
import javax.swing.JComponent
import ru.sydevex.license.checker.LicensingResourceBundle
import ru.sydevex.license.checker.licensing.LicenseService
import ru.sydevex.license.checker.licensing.LicensingConfigState
import ru.sydevex.license.checker.licensing.events.ProTrialTelemetryListener
import ru.sydevex.license.checker.licensing.sm.SubscriptionManager
import ru.sydevex.license.checker.licensing.su.SubscriptionDateUtils
import ru.sydevex.license.checker.product.OpenIdeProduct

/**
 * Баннер в верхней части редактора — напоминает продлить trial за N дней до истечения.
 * Пороги: 14, 7, 3, 2, 1 дней до окончания триала.
 */
class TrialExpiryBannerProvider : EditorNotificationProvider {

    /**
     * Returning null means no banner for this file; otherwise the returned function builds a panel
     * for each file editor.
     */
    override fun collectNotificationData(
        project: Project,
        file: VirtualFile,
    ): Function<FileEditor, JComponent?>? {
        // Только для продуктов с поддержкой trial
        if (!OpenIdeProduct.current.trialSupported) return null

        // Только при активной лицензии (показываем только на trial, не на платной подписке)
        if (!LicenseService.getInstance().hasActiveIdeLicense()) return null

        val info = SubscriptionManager.getInstance().decodeSubscriptionInfo() ?: return null
        // Only live trials qualify: paid, expired or banned subscriptions, or undecodable info,
        // get no banner.
        if (!info.isTrial || info.isExpired || info.isBanned) return null

        val remainingDays = SubscriptionDateUtils.getRemainingDays(info.endDate)
        // Only 1 to 14 remaining days pass; 0 or fewer, and 15 or more, return null.
        if (remainingDays <= 0 || remainingDays >= 15) return null

        // Проверяем, показывался ли уже баннер для этого диапазона
        val configState = LicensingConfigState.getInstance()
        if (isBannerShownForRange(configState, remainingDays)) return null

        // Runs once per editor of the file, so the shown event is tracked on every panel creation,
        // not once per range. Status is Error at 3 days or fewer, else Warning.
        return Function { fileEditor ->
            val panel = EditorNotificationPanel(
                fileEditor,
                if (remainingDays <= 3) EditorNotificationPanel.Status.Error
                else EditorNotificationPanel.Status.Warning,
            )
            panel.text = LicensingResourceBundle.message(
                "banner.trial.expiring",
                remainingDays.toString(),
                SubscriptionDateUtils.formatDaysText(remainingDays),
            )
            // Leaves the range flag unset, so the banner stays after the renewal dialog opens.
            panel.createActionLabel(LicensingResourceBundle.message("banner.renewal.link")) {
                ProTrialTelemetryListener.syncPublisher().trackBannerRenewalClicked()
                showRenewalDialog(project, RenewalDialogSource.BANNER, RenewalDialogMode.RENEWAL)
            }
            // After the flag is set, updateAll makes every editor re-run this provider, which then
            // stops at the range check and removes the banner.
            panel.createActionLabel(LicensingResourceBundle.message("banner.notNow")) {
                ProTrialTelemetryListener.syncPublisher().trackBannerDismissed()
                markBannerShown(configState, remainingDays)
                EditorNotifications.updateAll()
            }
            // Трекаем показ
            ProTrialTelemetryListener.syncPublisher().trackBannerShown(remainingDays.toInt())
            panel
        }
    }

    /**
     * Example: 10 days maps to the fourteen-day flag, 5 to the seven-day flag, and 3 to the
     * three-day flag; days outside 1..14 count as not shown.
     */
    private fun isBannerShownForRange(configState: LicensingConfigState, days: Long): Boolean {
        return when {
            days in 8..14 -> configState.fourteenDaysBeforeTrialExpiredBannerShown
            days in 4..7 -> configState.sevenDaysBeforeTrialExpiredBannerShown
            days == 3L -> configState.threeDaysBeforeTrialExpiredBannerShown
            days == 2L -> configState.twoDaysBeforeTrialExpiredBannerShown
            days == 1L -> configState.oneDayBeforeTrialExpiredBannerShown
            else -> false
        }
    }

    /**
     * Days outside 1..14 set nothing.
     */
    private fun markBannerShown(configState: LicensingConfigState, days: Long) {
        when {
            days in 8..14 -> configState.fourteenDaysBeforeTrialExpiredBannerShown = true
            days in 4..7 -> configState.sevenDaysBeforeTrialExpiredBannerShown = true
            days == 3L -> configState.threeDaysBeforeTrialExpiredBannerShown = true
            days == 2L -> configState.twoDaysBeforeTrialExpiredBannerShown = true
            days == 1L -> configState.oneDayBeforeTrialExpiredBannerShown = true
        }
    }
}
