/*
 * Defines the pro-trial telemetry callbacks as a message bus topic, so code can publish events
 * without knowing which handler receives them. FusProTrialTelemetryListener is one implementation
 * of these callbacks.
 */
package ru.sydevex.license.checker.licensing.events

import com.intellij.util.application
import com.intellij.util.messages.Topic

interface ProTrialTelemetryListener {

    /**
     * pluginId is optional and defaults to null.
     */
    fun trackDialogShown(source: String, pluginId: String? = null)
    fun trackTrialStarted(source: String)
    fun trackKeyEntered(source: String)
    fun trackDismissed(source: String)

    fun trackBannerShown(daysRemaining: Int)
    fun trackBannerRenewalClicked()
    fun trackAccountInfoRenewalClicked()
    fun trackBannerDismissed()

    fun trackRenewalDialogShown(source: String)
    fun trackRenewalTelegramSub()
    fun trackRenewalTelegramRepost()
    fun trackRenewalAmbassador()
    fun trackRenewalCorpTrial()
    fun trackRenewalEducation()
    fun trackRenewalBuy()
    fun trackRenewalKeyEntered()
    fun trackRenewalDownloadRegular()
    fun trackRenewalDismissed()

    companion object {
        val TOPIC: Topic<ProTrialTelemetryListener> =
            Topic.create("Pro Trial Telemetry", ProTrialTelemetryListener::class.java)

        // Returns a publisher from the application-level bus that calls each subscribed listener
        // synchronously on the calling thread.
        fun syncPublisher(): ProTrialTelemetryListener =
            application.messageBus.syncPublisher(TOPIC)
    }
}
