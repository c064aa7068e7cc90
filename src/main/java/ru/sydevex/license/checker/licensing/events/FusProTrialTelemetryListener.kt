/*
 * Implements the pro-trial telemetry listener by forwarding each callback to its matching event in
 * ProTrialFusCollector, which writes the data to the IDE's usage statistics log. Source strings
 * become the event's source field, and the banner's remaining days become its integer field.
 * Callbacks without arguments log events that carry no data.
 */
package ru.sydevex.license.checker.licensing.events

class FusProTrialTelemetryListener : ProTrialTelemetryListener {
    override fun trackDialogShown(source: String, pluginId: String?) {
        // The collector declares the allowed source values as UPGRADE_SOURCES plus
        // RENEWAL_SOURCES, so the source passed here should come from those lists.
        ProTrialFusCollector.DIALOG_SHOWN.log(source)
    }

    override fun trackTrialStarted(source: String) {
        ProTrialFusCollector.TRIAL_STARTED.log(source)
    }

    override fun trackKeyEntered(source: String) {
        ProTrialFusCollector.KEY_ENTERED.log(source)
    }

    override fun trackDismissed(source: String) {
        ProTrialFusCollector.DISMISSED.log(source)
    }

    override fun trackBannerShown(daysRemaining: Int) {
        // Records the count as the days_remaining field; for example, 3 is logged as
        // days_remaining 3.
        ProTrialFusCollector.BANNER_SHOWN.log(daysRemaining)
    }

    override fun trackBannerRenewalClicked() {
        ProTrialFusCollector.BANNER_RENEWAL_CLICKED.log()
    }

    override fun trackAccountInfoRenewalClicked() {
        ProTrialFusCollector.ACCOUNT_INFO_RENEWAL_CLICKED.log()
    }

    override fun trackBannerDismissed() {
        ProTrialFusCollector.BANNER_DISMISSED.log()
    }

    /**
     * Shares the source field with the upgrade dialog events, so renewal sources such as banner or
     * trial_expired are accepted values here.
     */
    override fun trackRenewalDialogShown(source: String) {
        ProTrialFusCollector.RENEWAL_DIALOG_SHOWN.log(source)
    }

    override fun trackRenewalTelegramSub() {
        ProTrialFusCollector.RENEWAL_TELEGRAM_SUB.log()
    }

    override fun trackRenewalTelegramRepost() {
        ProTrialFusCollector.RENEWAL_TELEGRAM_REPOST.log()
    }

    override fun trackRenewalAmbassador() {
        ProTrialFusCollector.RENEWAL_AMBASSADOR.log()
    }

    override fun trackRenewalCorpTrial() {
        ProTrialFusCollector.RENEWAL_CORP_TRIAL.log()
    }

    override fun trackRenewalEducation() {
        ProTrialFusCollector.RENEWAL_EDUCATION.log()
    }

    override fun trackRenewalBuy() {
        ProTrialFusCollector.RENEWAL_BUY.log()
    }

    override fun trackRenewalKeyEntered() {
        ProTrialFusCollector.RENEWAL_KEY_ENTERED.log()
    }

    override fun trackRenewalDownloadRegular() {
        ProTrialFusCollector.RENEWAL_DOWNLOAD_REGULAR.log()
    }

    override fun trackRenewalDismissed() {
        ProTrialFusCollector.RENEWAL_DISMISSED.log()
    }
}
