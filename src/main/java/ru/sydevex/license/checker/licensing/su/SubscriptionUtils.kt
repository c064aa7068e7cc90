/*
 * Application-level service around SubscriptionManager. Static helpers report whether a
 * subscription exists, is valid or is commercial, and decide whether paid functionality may run,
 * showing notifications and a paid-functionality dialog when it may not. Instance methods do
 * online, file-based and trial activation on a background thread. They turn exceptions or a null
 * result into ACTIVATION_FAILED and pass the outcome to licensePostActivationEvent in a finally
 * block.
 */
package ru.sydevex.license.checker.licensing.su

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread

import java.io.IOException

import org.apache.commons.lang3.exception.ExceptionUtils

import ru.sydevex.license.checker.licensing.api.CheckTrialAvailableResponse
import ru.sydevex.license.checker.licensing.free.showPaidFunctionalityDialog
import ru.sydevex.license.checker.licensing.lc.ActivationResult
import ru.sydevex.license.checker.licensing.lc.SubscriptionFileError
import ru.sydevex.license.checker.licensing.sm.SubscriptionManager
import ru.sydevex.license.checker.licensing.um.LicenseStateManager

@Service(Service.Level.APP)
class SubscriptionUtils {

    companion object {

        /**
         * Throws a RuntimeException naming the class loader and current client when the service is
         * not registered.
         */
        fun getInstance(): SubscriptionUtils {
            val serviceClass = SubscriptionUtils::class.java
            return ApplicationManager.getApplication().getService(serviceClass)
                ?: throw RuntimeException("Cannot find service " + serviceClass.name + " (classloader=" + serviceClass.classLoader + ", client=" + ClientId.currentOrNull + ")")
        }

        /**
         * Only a NO_ERROR check counts as active; any other error, such as expired or banned,
         * gives false.
         */
        fun hasActiveLicense(): Boolean {
            val error = SubscriptionManager.getInstance().checkSubscriptionInfoFile()
            return error == SubscriptionFileError.NO_ERROR
        }

        /**
         * Only checks that a subscription ID exists, so an expired or banned subscription still
         * returns true.
         */
        fun hasLicense(): Boolean {
            return SubscriptionManager.getInstance().getSubscriptionID() != null
        }

        fun isCommercial(): Boolean {
            val subscriptionInfo = SubscriptionManager.getInstance().decodeSubscriptionInfo()
            // Missing or undecodable subscription info gives false.
            return subscriptionInfo?.isCommercial() ?: false
        }

        /**
         * Returns true when the caller may proceed without blocking. Unit test mode always returns
         * true, with no notification or dialog.
         */
        fun noNeedToShowDialog(project: Project, pluginId: PluginId): Boolean {
            if (application.isUnitTestMode) {
                return true
            }

            val subscriptionManager = SubscriptionManager.getInstance()
            val error = subscriptionManager.checkSubscriptionInfoFile()

            // A valid file is not enough: the studioFeaturesAvailable flag decides the result, and
            // the dialog is shown when the flag is false.
            if (error == SubscriptionFileError.NO_ERROR) {
                val studioFeaturesAvailable = LicenseStateManager.studioFeaturesAvailable
                if (!studioFeaturesAvailable) showPaidFunctionalityDialog(project, pluginId)
                return studioFeaturesAvailable
            }

            // Only the trial-expired, expired and banned errors get a notification. All other
            // errors go straight to the dialog.
            if (error == SubscriptionFileError.TRIAL_SUBSCRIPTION_EXPIRED) {
                subscriptionManager.trialExpiredNotification()
            }

            if (error == SubscriptionFileError.SUBSCRIPTION_EXPIRED) {
                subscriptionManager.subscriptionExpiredNotification()
            }

            if (error == SubscriptionFileError.SUBSCRIPTION_BANNED) {
                subscriptionManager.subscriptionBannedNotification()
            }

            // Every path that does not return NO_ERROR ends here with the dialog and false.
            showPaidFunctionalityDialog(project, pluginId)
            return false
        }
    }

    @RequiresBackgroundThread
    fun activateOnline(sid: String, project: Project): ActivationResult {
        // result is declared outside try so the finally block can pass it on. If activateOnline
        // throws, or returns null and `!!` throws, result stays null, the caller gets
        // ACTIVATION_FAILED, and the event shows the unknown-error warning.
        var result: ActivationResult? = null
        try {
            result = SubscriptionManager.getInstance().activateOnline(sid)
            return result!!
        } catch (e: Exception) {
            thisLogger().warn(ExceptionUtils.getStackTrace(e))
            return ActivationResult.ACTIVATION_FAILED
        } finally {
            // finally runs after the return value is computed, so the post-activation handling
            // happens exactly once for success, failure and exceptions.
            licensePostActivationEvent(result, project)
        }
    }

    @RequiresBackgroundThread
    fun activateSif(sifContent: String, project: Project): ActivationResult {
        var result: ActivationResult? = null
        try {
            // Same flow as activateOnline, but activation uses the supplied SIF file content
            // instead of a subscription ID.
            result = SubscriptionManager.getInstance().activateSif(sifContent)
            return result!!
        } catch (e: Exception) {
            thisLogger().warn(ExceptionUtils.getStackTrace(e))
            return ActivationResult.ACTIVATION_FAILED
        } finally {
            licensePostActivationEvent(result, project)
        }
    }

    @RequiresBackgroundThread
    fun activateStudioTrial(sid: String?, project: Project, showNotification: Boolean = true): ActivationResult {
        var result: ActivationResult? = null
        try {
            result = SubscriptionManager.getInstance().requestTrial(sid)
            return result!!
        } catch (e: Exception) {
            thisLogger().warn(ExceptionUtils.getStackTrace(e))
            return ActivationResult.ACTIVATION_FAILED
        } finally {
            // trial = true selects the trial success message. showNotification only hides the UI;
            // on success the activation event is still published.
            licensePostActivationEvent(result, project, true, showNotification)
        }
    }

    @RequiresBackgroundThread
    fun checkTrialAvailable(): CheckTrialAvailableResponse {
        return try {
            // Unlike the activation methods, this rethrows after logging. A null response becomes
            // a NullPointerException, which is also logged and rethrown.
            SubscriptionManager.getInstance().checkTrialAvailable()!!
        } catch (e: Exception) {
            thisLogger().warn(ExceptionUtils.getStackTrace(e))
            throw e
        }
    }

    @Throws(IOException::class)
    fun removeSubscription() {
        // Any IOException propagates to the caller; nothing is caught or logged here.
        SubscriptionManager.getInstance().removeSubscription()
    }

    /**
     * Decodes the subscription info on every read. Returns null when no info decodes.
     */
    val sid: String?
        get() {
            val subscriptionInfo = SubscriptionManager.getInstance().decodeSubscriptionInfo()
            return subscriptionInfo?.sid
        }
}
