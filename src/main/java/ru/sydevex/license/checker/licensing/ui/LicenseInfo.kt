/*
 * Copies a SubscriptionInfo into display fields, derives the type and state through their enums,
 * and replaces a missing owner name or company with an empty string.
 */
package ru.sydevex.license.checker.licensing.ui

import java.text.SimpleDateFormat
import java.util.Date
import ru.sydevex.license.checker.licensing.sm.SubscriptionManager

/**
 * What the account dialog and the About dialog show of the stored subscription.
 */
class LicenseInfo(
    val sid: String,
    val type: LicenseType,
    val state: LicenseState,
    val endDate: Date,
    val ownerName: String,
    val ownerCompany: String,
) {
    /**
     * Formatted on each read with a new SimpleDateFormat, in the JVM's default time zone.
     */
    val expiresOn: String
        get() = SimpleDateFormat(SubscriptionManager.DATE_FORMAT).format(endDate)

    companion object {
        fun createFromSid(info: SubscriptionManager.SubscriptionInfo): LicenseInfo = LicenseInfo(
            sid = info.sid,
            type = LicenseType.of(info),
            state = LicenseState.of(info),
            endDate = info.endDate,
            ownerName = info.name ?: "",
            ownerCompany = info.company ?: "",
        )
    }
}
