/*
 * Persists, per application, which licensing notifications, dialogs and trial banners have already
 * been shown, so each one is shown once until a reset clears its flag. The platform writes the
 * public var fields to the XML storage through getState and restores them through loadState, and
 * callers reach the single instance through getInstance. resetNotifications clears everything and
 * re-enables the company-offer panel, while resetExpirationNotifications clears only the
 * subscription-expiry and trial-banner flags.
 */
package ru.sydevex.license.checker.licensing

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.util.xmlb.XmlSerializerUtil
import kotlin.jvm.JvmStatic

@Service(Service.Level.APP)
@State(name = "OpenIdeLicensingApplicationSettings", storages = [(Storage("openide-licensing.xml"))])
class LicensingConfigState: PersistentStateComponent<LicensingConfigState> {

    var subscriptionExpiredNotificationShown:  Boolean = false
    var oneDayBeforeSubscriptionExpiredNotificationShown:  Boolean = false
    var threeDaysBeforeSubscriptionExpiredNotificationShown:  Boolean = false
    var sevenDaysBeforeSubscriptionExpiredNotificationShown:  Boolean = false
    var subscriptionBannedNotificationShown:  Boolean = false
    var concurrentDialogShown:  Boolean = false
    // Unlike the shown-flags, this defaults to true. resetNotifications restores it to true and
    // its last-shown time to 0L.
    var companyLicenseOfferNotificationPanelEnabled: Boolean = true
    var companyLicenseOfferNotificationPanelLastShownTime: Long = 0L

    // Banners shown fourteen, seven, three, two and one day before the end of a trial
    var fourteenDaysBeforeTrialExpiredBannerShown: Boolean = false
    var sevenDaysBeforeTrialExpiredBannerShown: Boolean = false
    var threeDaysBeforeTrialExpiredBannerShown: Boolean = false
    var twoDaysBeforeTrialExpiredBannerShown: Boolean = false
    var oneDayBeforeTrialExpiredBannerShown: Boolean = false


    // Returns this instance itself, so the platform serialises the live field values rather than a
    // separate copy.
    override fun getState(): LicensingConfigState {
        return this
    }

    override fun loadState(state: LicensingConfigState) {
        // Copies the loaded values into this instance instead of replacing it.
        XmlSerializerUtil.copyBean(state, this)
    }

    // Clears the expiry and trial flags through resetExpirationNotifications, then sets the
    // remaining fields, so after this call every field is back at its initial value.
    fun resetNotifications() {
        resetExpirationNotifications()
        subscriptionBannedNotificationShown = false
        concurrentDialogShown = false
        companyLicenseOfferNotificationPanelEnabled = true
        companyLicenseOfferNotificationPanelLastShownTime = 0L
    }

    fun resetExpirationNotifications() {
        subscriptionExpiredNotificationShown = false
        oneDayBeforeSubscriptionExpiredNotificationShown = false
        threeDaysBeforeSubscriptionExpiredNotificationShown = false
        sevenDaysBeforeSubscriptionExpiredNotificationShown = false
        fourteenDaysBeforeTrialExpiredBannerShown = false
        sevenDaysBeforeTrialExpiredBannerShown = false
        threeDaysBeforeTrialExpiredBannerShown = false
        twoDaysBeforeTrialExpiredBannerShown = false
        oneDayBeforeTrialExpiredBannerShown = false
    }

    companion object {
        @JvmStatic
        fun getInstance(): LicensingConfigState = service()
    }
}
