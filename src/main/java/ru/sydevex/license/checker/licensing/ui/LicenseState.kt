/*
 * Classifies a subscription into one display state with its bundle key and colour; only Active is
 * green.
 */
package ru.sydevex.license.checker.licensing.ui

import com.intellij.ui.JBColor
import java.awt.Color
import ru.sydevex.license.checker.licensing.sm.SubscriptionManager

/**
 * The state of the stored subscription, checked in the same order as the licence file check;
 * [message] is its bundle key.
 */
enum class LicenseState(val message: String, val color: Color) {
    Active("licensing.licenseState.active", JBColor.GREEN),
    WrongProduct("licensing.licenseState.wrongProduct", JBColor.RED),
    Expired("licensing.licenseState.expired", JBColor.RED),
    Banned("licensing.licenseState.banned", JBColor.RED);

    companion object {
        /**
         * The first matching check wins, so a licence for another product that has also expired
         * shows WrongProduct, and an expired, banned one shows Expired.
         */
        fun of(info: SubscriptionManager.SubscriptionInfo): LicenseState = when {
            !info.coversCurrentProduct() -> WrongProduct
            info.isExpired -> Expired
            info.isBanned -> Banned
            else -> Active
        }
    }
}
