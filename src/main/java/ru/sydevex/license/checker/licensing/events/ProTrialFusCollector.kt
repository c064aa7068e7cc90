/*
 * Declares the counter usage statistics group for pro-trial upgrades, banners and renewals. Each
 * event is registered once in the companion object, so callers log through shared EventId
 * constants. getGroup hands the group to the statistics platform, which reads the event schema
 * from it. Each event carries either a validated source string, an integer day count or no data.
 */
package ru.sydevex.license.checker.licensing.events

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventId
import com.intellij.internal.statistic.eventLog.events.EventId1
import com.intellij.internal.statistic.eventLog.events.IntEventField
import com.intellij.internal.statistic.eventLog.events.StringEventField
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.openapi.components.Service

/**
 * The class keeps no state of its own; every event definition lives in the companion and is
 * created when the companion is first loaded.
 */
@Service
class ProTrialFusCollector : CounterUsagesCollector() {

    companion object {
        private val GROUP = EventLogGroup("openide.pro.trial", 1)

        /**
         * Source values are limited to the upgrade list followed by the renewal list, six strings
         * in all, so one field serves both dialog families.
         */
        private val SOURCE: StringEventField = EventFields.String(
            "source",
            UPGRADE_SOURCES + RENEWAL_SOURCES
        )
        /**
         * This integer field has no listed values and is filled with the banner's remaining days.
         */
        private val DAYS_REMAINING: IntEventField = EventFields.Int("days_remaining")

        // --- Upgrade dialog events ---
        val DIALOG_SHOWN: EventId1<String> = GROUP.registerEvent("dialog.shown", SOURCE)
        val TRIAL_STARTED: EventId1<String> = GROUP.registerEvent("trial.started", SOURCE)
        val KEY_ENTERED: EventId1<String> = GROUP.registerEvent("key.entered", SOURCE)
        val DISMISSED: EventId1<String> = GROUP.registerEvent("dismissed", SOURCE)

        // --- Banner ---
        val BANNER_SHOWN: EventId1<Int> = GROUP.registerEvent("banner.shown", DAYS_REMAINING)
        /**
         * Events registered without fields record only that the action happened.
         */
        val BANNER_RENEWAL_CLICKED: EventId = GROUP.registerEvent("banner.renewal.clicked")
        val ACCOUNT_INFO_RENEWAL_CLICKED: EventId =
            GROUP.registerEvent("account_info.renewal.clicked")
        val BANNER_DISMISSED: EventId = GROUP.registerEvent("banner.dismissed")

        // --- Renewal dialog ---
        val RENEWAL_DIALOG_SHOWN: EventId1<String> =
            GROUP.registerEvent("renewal.dialog.shown", SOURCE)

        // --- Renewal actions ---
        val RENEWAL_TELEGRAM_SUB: EventId = GROUP.registerEvent("renewal.telegram.sub")
        val RENEWAL_TELEGRAM_REPOST: EventId = GROUP.registerEvent("renewal.telegram.repost")
        val RENEWAL_AMBASSADOR: EventId = GROUP.registerEvent("renewal.ambassador")
        val RENEWAL_CORP_TRIAL: EventId = GROUP.registerEvent("renewal.corp.trial")
        val RENEWAL_EDUCATION: EventId = GROUP.registerEvent("renewal.education")
        val RENEWAL_BUY: EventId = GROUP.registerEvent("renewal.buy")
        val RENEWAL_KEY_ENTERED: EventId = GROUP.registerEvent("renewal.key.entered")
        val RENEWAL_DOWNLOAD_REGULAR: EventId = GROUP.registerEvent("renewal.download.regular")
        val RENEWAL_DISMISSED: EventId = GROUP.registerEvent("renewal.dismissed")
    }

    override fun getGroup(): EventLogGroup = GROUP
}
