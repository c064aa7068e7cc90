/*
 * Tracks the application-wide license state and reacts to reports that the same license is in use
 * on another machine or on the license server. The constructor subscribes the service to four
 * message bus topics. Each usage event is logged, checked against the Limited state, and then
 * handled later on the UI thread according to ConcurrentUsage.mode: do nothing, show a warning
 * guarded by the persisted concurrentDialogShown flag, or switch to Limited. Every state change
 * from these handlers goes through applyNewState, which calls UBSender both before and after
 * writing the new value into the atomic reference.
 */
package ru.sydevex.license.checker.licensing.um

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.ui.Messages
import com.intellij.util.application
import java.util.concurrent.atomic.AtomicReference
import ru.sydevex.license.checker.LicensingResourceBundle
import ru.sydevex.license.checker.licensing.LicensingConfigState
import ru.sydevex.license.checker.licensing.events.SubscriptionActivatedListener
import ru.sydevex.license.checker.licensing.events.SubscriptionDeactivatedListener
import ru.sydevex.license.checker.licensing.sm.ConcurrentUsage
import ru.sydevex.license.checker.licensing.sm.ConcurrentUsageTrackingMode
import ru.sydevex.license.checker.licensing.sm.SubsLoggerDecorator
import ru.sydevex.license.checker.licensing.um.event.ConcurrentLicenseLocalUsageEvent
import ru.sydevex.license.checker.licensing.um.event.ConcurrentLicenseLocalUsageListener
import ru.sydevex.license.checker.licensing.um.event.ConcurrentLicenseServerUsageEvent
import ru.sydevex.license.checker.licensing.um.event.ConcurrentLicenseServerUsageListener
import ru.sydevex.license.checker.product.OpenIdeProduct

/**
 * Logger for concurrent-usage reports and for failures while writing them; its category name is
 * built from a byte array when the file is loaded.
 */
private val secretLogger = Logger.getInstance(
  String(byteArrayOf(76, 105, 99, 101, 110, 115, 101, 67, 111, 110, 102, 108, 105, 99, 116, 115), Charsets.UTF_8)
)

/**
 * Receives license usage events and changes Studio license state accordingly.
 *
 * @see ConcurrentLicenseLocalUsageListener
 * @see ConcurrentLicenseServerUsageListener
 */
@Service(Service.Level.APP)
class LicenseStateManager : ConcurrentLicenseLocalUsageListener, ConcurrentLicenseServerUsageListener, Disposable {

  // Holds the current state so that event threads and the UI thread see the latest write; it
  // starts as Default.
  private val _licenseState = AtomicReference(StudioLicenseState.Default)

  // The setter only stores the value; changes that must be broadcast go through applyNewState
  // instead.
  var licenseState: StudioLicenseState
    get() = _licenseState.get()
    set(value) {
      _licenseState.set(value)
    }

  init {
    subsLog.invoke { debug("Subscribe to license usage topics") }
    // Each subscription opens a separate connection on the application bus; this object serves
    // both the local and the server usage topics through its two onConcurrentLicenseUsage
    // overloads.
    application.messageBus.connect().subscribe(
      ConcurrentLicenseLocalUsageListener.TOPIC,
      this
    )
    application.messageBus.connect().subscribe(
      ConcurrentLicenseServerUsageListener.TOPIC,
      this
    )
    // Activation and deactivation of a subscription both reset the state to Default, which undoes
    // any earlier switch to Limited.
    application.messageBus.connect().subscribe(
      SubscriptionActivatedListener.SUBSCRIPTION_ACTIVATED_TOPIC,
      SubscriptionActivatedListener { applyNewState(StudioLicenseState.Default) }
    )
    application.messageBus.connect().subscribe(
      SubscriptionDeactivatedListener.SUBSCRIPTION_DEACTIVATION_TOPIC,
      SubscriptionDeactivatedListener { applyNewState(StudioLicenseState.Default) }
    )
  }

  // Synchronized so that overlapping local events are logged and checked one at a time; the dialog
  // work is scheduled and runs later, outside the lock.
  @Synchronized
  override fun onConcurrentLicenseUsage(event: ConcurrentLicenseLocalUsageEvent) {
    try {
      // Logging errors are caught so they cannot stop the event from being handled.
      logConcurrentUsageEvent(event)
    } catch (e: Throwable) {
      secretLogger.warn("Could not log concurrent license state.", e)
    }

    // The other machine's state must be non-null here; a null state throws before anything is
    // scheduled.
    val otherState = event.otherMachineLicenseInfo.state!!
    // Handle concurrent events only if those are not related to limited mode
    if (licenseState == StudioLicenseState.Limited ||
      otherState == StudioLicenseState.Limited
    ) return
    // Runs on the UI thread once no modal dialog is open, because the branches below show dialogs;
    // the mode is read at that moment, not when the event arrived.
    invokeLater(ModalityState.nonModal()) {
      when (ConcurrentUsage.mode) {
        ConcurrentUsageTrackingMode.Off -> {
          // do nothing
        }
        ConcurrentUsageTrackingMode.Warn -> {
          val state = LicensingConfigState.getInstance()
          // The flag is kept in LicensingConfigState and shared with the server-usage handler, so
          // whichever warning appears first suppresses both afterwards.
          if (!state.concurrentDialogShown) {
            @Suppress("LocalVariableName")
            val _message = event.otherMachineLicenseInfo.user ?: ""
            Messages.showWarningDialog(
              LicensingResourceBundle.message("CLU.message.warn",
                                              OpenIdeProduct.current.displayName,
                                              _message, event.hostName, event.hostAddress),
              LicensingResourceBundle.message("CLU.title", OpenIdeProduct.current.displayName)
            )
            state.concurrentDialogShown = true
          }
        }
        ConcurrentUsageTrackingMode.Disable -> {
          // The state is set to Limited before the user answers, so features stay restricted while
          // the dialog is open; the answer then decides the final state.
          applyNewState(StudioLicenseState.Limited)
          @Suppress("LocalVariableName")
          val __message = event.otherMachineLicenseInfo.user ?: ""
          val message = LicensingResourceBundle.message(
            "CLU.message.disable",
            OpenIdeProduct.current.displayName,
            __message,
            event.hostName,
            event.hostAddress
          )
          // Choosing this instance (YES) restores Default; any other result keeps Limited.
          val newState = if (Messages.showYesNoDialog(
              message,
              LicensingResourceBundle.message("CLU.title.disable", OpenIdeProduct.current.displayName),
              LicensingResourceBundle.message("CLU.thisInstance"),
              LicensingResourceBundle.message("CLU.otherInstance"),
              Messages.getWarningIcon()) == Messages.YES) {
            // This instance state takes priority over other instance state
            StudioLicenseState.Default
          } else {
            // Other instance state takes priority over this instance state
            StudioLicenseState.Limited
          }
          applyNewState(newState)
        }
      }
    }
  }

  // Builds a multi-line report of the host address, host name and the other machine's state, using
  // labels built from byte arrays, then strips the margins and writes the report at info level.
  private fun logConcurrentUsageEvent(event: ConcurrentLicenseLocalUsageEvent) {
    val part1 = String(
      byteArrayOf(
        76, 105, 99, 101, 110, 115, 101, 32, 99, 111, 110, 102, 108, 105, 99, 116, 32, 119, 105, 116, 104, 32,
        109, 97, 99, 104, 105, 110, 101
      ),
      Charsets.UTF_8
    )
    val part2 = String(byteArrayOf(104, 111, 115, 116), Charsets.UTF_8)
    val part3 = String(byteArrayOf(110, 97, 109, 101), Charsets.UTF_8)
    val part4 = String(byteArrayOf(83, 116, 97, 116, 101), Charsets.UTF_8)
    ("|$part1:\n" +
    "           |   $part2: ${event.hostAddress},\n" +
    "           |   $part3: ${event.hostName}\n" +
    "           |   $part4: ${event.otherMachineLicenseInfo?.state?.name}\n" +
    "        ").trimMargin().also {
      secretLogger.info(it)
    }
  }

  // Unlike the local handler, this one is not synchronized and ignores the other side's state; it
  // skips the event only when this instance is already Limited.
  override fun onConcurrentLicenseUsage(event: ConcurrentLicenseServerUsageEvent) {
    // Do not override state
    if (licenseState == StudioLicenseState.Limited) return
    invokeLater(ModalityState.nonModal()) {
      when (ConcurrentUsage.mode) {
        ConcurrentUsageTrackingMode.Off -> {
          // do nothing
        }
        ConcurrentUsageTrackingMode.Warn -> {
          val state = LicensingConfigState.getInstance()
          if (!state.concurrentDialogShown) {
            Messages.showWarningDialog(
              LicensingResourceBundle.message("CLSU.message.warn",
                                              OpenIdeProduct.current.displayName,
                                              event.licenseNo),
              LicensingResourceBundle.message("CLSU.title", OpenIdeProduct.current.displayName)
            )
            state.concurrentDialogShown = true
          }
        }
        // In this mode the user is only informed and gets no choice; the switch to Limited happens
        // after the warning dialog closes.
        ConcurrentUsageTrackingMode.Disable -> {
          val message = LicensingResourceBundle.message(
            "CLSU.message.disable",
            OpenIdeProduct.current.displayName,
            event.licenseNo,
          )
          Messages.showWarningDialog(
            message,
            LicensingResourceBundle.message("CLSU.disabled.title", OpenIdeProduct.current.displayName)
          )
          applyNewState(StudioLicenseState.Limited)
        }
      }
    }
  }

  // Synchronized so that concurrent switches cannot interleave their writes; sendConcurrentInfo is
  // called once before the write and once after it.
  @Synchronized
  private fun applyNewState(newState: StudioLicenseState) {
    broadcastLicenseInfo()
    subsLog.invoke { debug("Switching to '${newState.name}' state.") }

    licenseState = newState
    broadcastLicenseInfo()
  }

  private fun broadcastLicenseInfo() {
    UBSender.getInstance().sendConcurrentInfo()
  }

  override fun dispose() {
  }

  companion object {
    private val subsLog = SubsLoggerDecorator(logger<LicenseStateManager>())

    /**
     * Looks up the application-level service, creating it on first use, which runs the
     * subscriptions in init.
     */
    @JvmStatic
    val instance: LicenseStateManager
      get() = service()

    /**
     * Reads the current state on every access and delegates the decision to StudioLicenseState.
     */
    @JvmStatic
    val studioFeaturesAvailable: Boolean
      get() = instance.licenseState.isStudioFeaturesAvailable()

  }


}
