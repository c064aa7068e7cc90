/*
 * Maps the subscription's type flags to one display kind with its bundle key.
 */
package ru.sydevex.license.checker.licensing.ui

import ru.sydevex.license.checker.licensing.sm.SubscriptionManager

/**
 * The kind of subscription, from the type code in the licence file; [message] is its bundle key.
 */
enum class LicenseType(val message: String) {
    Commercial("licensing.licenseType.commercial"),
    Trial("licensing.licenseType.trial"),
    Free("licensing.licenseType.free"),
    Internal("licensing.licenseType.internal"),
    Partner("licensing.licenseType.partner"),
    Academic("licensing.licenseType.academic");

    companion object {
        /**
         * Flags are tried in this order and the first true one wins, so a trial that is also
         * flagged academic shows Trial; when no flag is set, the result is Commercial.
         */
        fun of(info: SubscriptionManager.SubscriptionInfo): LicenseType = when {
            info.isTrial -> Trial
            info.isFreeOfflineKey -> Free
            info.isInternal -> Internal
            info.isPartner -> Partner
            info.isAcademic -> Academic
            else -> Commercial
        }
    }
}
