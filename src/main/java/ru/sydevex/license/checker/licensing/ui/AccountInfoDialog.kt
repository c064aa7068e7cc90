/*
 * Shows a non-resizable account dialog for the current product: an icon on the left and, on the
 * right, subscription details built from a LicenseInfo, or a store message when there is none. The
 * left-side button either opens license activation or removes the current subscription after a
 * confirmation. Leaving through OK or Cancel goes through exitIdeIfExpired, which can shut the IDE
 * down. The icon is a Sonic label tied to the dialog's disposable, so its click-started spin timer
 * is stopped when the dialog goes away.
 */
package ru.sydevex.license.checker.licensing.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.Disposer
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.RowLayout
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.ui.NamedColorUtil
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.ActionEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.Timer
import ru.sydevex.license.checker.CommonIcons
import ru.sydevex.license.checker.LicensingResourceBundle
import ru.sydevex.license.checker.licensing.SidUtils
import ru.sydevex.license.checker.licensing.events.ProTrialTelemetryListener
import ru.sydevex.license.checker.licensing.free.RenewalDialogMode
import ru.sydevex.license.checker.licensing.free.RenewalDialogSource
import ru.sydevex.license.checker.licensing.free.showRenewalDialog
import ru.sydevex.license.checker.licensing.sm.HDialogWrapper
import ru.sydevex.license.checker.licensing.su.SubscriptionDateUtils
import ru.sydevex.license.checker.product.OpenIdeProduct
import ru.sydevex.license.checker.util.closeOpenIde

/**
 * A null licenseInfo means no subscription: the details group shows only a store message, and
 * closing the dialog counts as not active.
 */
class AccountInfoDialog(project: Project, private val licenseInfo: LicenseInfo?) : HDialogWrapper(project) {

    init {
        title = LicensingResourceBundle.message(
            "licensing.dialog.accountInfo.title",
            OpenIdeProduct.current.displayName
        )
        isResizable = false
        setWidth(JBUIScale.scale(500))
        // Title, resizability and width are set before init(), because DialogWrapper.init() builds
        // the panel and actions from them.
        init()
    }


    override fun createCenterPanel(): DialogPanel = panel {
        row {
            panel {
                row {
                    animatedIcon(CommonIcons.productIcon)
                }
            }
            panel {
                group(LicensingResourceBundle.message("licensing.dialog.group.subscriptionDetails")) {
                    if(licenseInfo != null){
                        // Free and Trial show just their type; any other type shows the masked key
                        // and the owner instead.
                        when(licenseInfo.type){
                            LicenseType.Free,
                            LicenseType.Trial -> {
                                row(LicensingResourceBundle.title("licensing.dialog.label.type")) {
                                    label(LicensingResourceBundle.message(licenseInfo.type.message))
                                }
                            }
                            else -> {
                                row(LicensingResourceBundle.title("licensing.dialog.label.licenseKey")) {
                                    label(SidUtils.hidePass(licenseInfo.sid))
                                }
                                row(LicensingResourceBundle.title("licensing.dialog.label.licensedTo")) {
                                    label(SidUtils.ownerNameAndCompany(licenseInfo))
                                }
                            }
                        }
                        row(LicensingResourceBundle.title("licensing.dialog.label.state")) {
                            stateLabel(licenseInfo.state)
                        }
                        row(LicensingResourceBundle.title("licensing.dialog.label.expiresOn")) {
                            label(licenseInfo.expiresOn)
                            daysRemainingText(licenseInfo)
                            companyLicenseOffer(licenseInfo)
                        }
                        row {
                            learnMoreLink()
                        }
                    }else {
                        row {
                            label(LicensingResourceBundle.message("licensing.dialog.label.noSubscription", OpenIdeProduct.current.displayName, OpenIdeProduct.current.storeUrl))
                        }
                    }
                }
            }
        }.layout(RowLayout.PARENT_GRID)
    }

    private fun Row.companyLicenseOffer(licenseInfo: LicenseInfo) {
        // The check is <= 7 with no lower bound, so an expired trial with a negative count also
        // qualifies: 3 days left shows the link, 10 hides it; the link is always built and only
        // toggled visible.
        val isVisible = licenseInfo.type == LicenseType.Trial && SubscriptionDateUtils.getRemainingDays(licenseInfo.endDate) <= 7
        link("Продлить") {
            ProTrialTelemetryListener.syncPublisher()
                .trackAccountInfoRenewalClicked()
            showRenewalDialog(
                project = project,
                source = RenewalDialogSource.BANNER,
                mode = RenewalDialogMode.RENEWAL
            )
            // close() does not go through doOKAction or doCancelAction, so leaving through this
            // link skips exitIdeIfExpired.
            close(0)
        }.visible(isVisible)
    }

    /**
     * Only OK is a button; Escape or the window close still reaches doCancelAction, so both exits
     * run the expiry check.
     */
    override fun createActions() = arrayOf(myOKAction)

    override fun doOKAction() {
        super.doOKAction()
        exitIdeIfExpired()
    }

    override fun doCancelAction() {
        super.doCancelAction()
        exitIdeIfExpired()
    }

    private fun exitIdeIfExpired() {
        // With licenseInfo null the state is null, which differs from Active, so a missing license
        // counts as inactive; the IDE closes only when the current product requires a license.
        if (licenseInfo?.state != LicenseState.Active) {
            if (OpenIdeProduct.current.requiresLicense) closeOpenIde()
        }
    }

    override fun createLeftSideActions(): Array<Action> {
        // licenseInfo?.sid == null covers a null licenseInfo too, which allows licenseInfo.type
        // afterwards; an active non-trial license with a key gets Remove, and every other case
        // gets Enter key.
        val action = if(licenseInfo?.sid == null || licenseInfo.type == LicenseType.Trial || licenseInfo.state != LicenseState.Active) {
            object : AbstractAction(LicensingResourceBundle.message("licensing.dialog.action.enterLicenseKey")) {
                override fun actionPerformed(e: ActionEvent) {
                    // Closing first keeps the two dialogs from stacking, and it also skips the
                    // expiry exit, so the user can still activate.
                    close(0)
                    showActivateLicenseDialog(project)
                }
            }
        } else {
            object : AbstractAction(LicensingResourceBundle.message("licensing.dialog.action.removeSubscription")) {
                override fun actionPerformed(e: ActionEvent) {
                    val result = Messages.showOkCancelDialog(
                        project,
                        LicensingResourceBundle.message("licensing.dialog.action.removeSubscription.confirm.message"),
                        LicensingResourceBundle.message("licensing.dialog.action.removeSubscription.confirm.title"),
                        LicensingResourceBundle.message("licensing.dialog.action.removeSubscription.confirm.okTitle"),
                        LicensingResourceBundle.message("licensing.dialog.action.removeSubscription.confirm.cancelTitle"),
                        Messages.getQuestionIcon()
                    )
                    // Nothing happens on Cancel; on OK the license is removed before the dialog
                    // closes and the next dialog is chosen.
                    if (result == Messages.OK) {
                        removeLicense(project)
                        close(0)
                        showLicenseInfoOrActivationDialog(project)
                    }
                }
            }
        }
        return arrayOf(action)
    }

    /**
     * The text and its colour both come from the state, so each state keeps its own wording and
     * colour.
     */
    private fun Row.stateLabel(licenseState: LicenseState) = label(LicensingResourceBundle.message(licenseState.message))
        .applyToComponent {
            foreground = licenseState.color
        }

    private fun Row.learnMoreLink() =
        browserLink(LicensingResourceBundle.message("licensing.dialog.learnMorePlans", OpenIdeProduct.current.displayName), OpenIdeProduct.current.storeUrl)

    /**
     * Example: a trial with 20 days left shows nothing and one with 10 shows the text; another
     * license with 20 shows it and one with 45 does not.
     */
    private fun Row.daysRemainingText(licenseInfo: LicenseInfo) {
        val daysRemaining = SubscriptionDateUtils.getRemainingDays(licenseInfo.endDate)
        if (licenseInfo.type == LicenseType.Trial && daysRemaining >= 14) return // trials show it only in the last 14 days
        if (daysRemaining >= 30) return // other licenses show it only in the last 30 days

        text(formatRemainingText(daysRemaining)).applyToComponent {
            foreground = NamedColorUtil.getInactiveTextColor()
        }
    }

    private fun formatRemainingText(daysRemaining: Long): String {
        val daysText = SubscriptionDateUtils.formatDaysText(daysRemaining)
        // A count of exactly 1 uses its own message key, and formatDaysText supplies the word form
        // for the rest.
        return if (daysRemaining == 1L) {
            LicensingResourceBundle.message("licensing.dialog.daysRemaining1", daysRemaining, daysText)
        } else
            LicensingResourceBundle.message("licensing.dialog.daysRemaining2", daysRemaining, daysText)
    }

    // Named apart from Row.icon, which as a member would otherwise take precedence over this extension
    private fun Row.animatedIcon(icon: Icon): Cell<Sonic> = cell(
        Sonic(icon).also {
            // Registering with the dialog's disposable makes dispose() stop the timer when the
            // dialog is disposed.
            Disposer.register(disposable, it)
        }
    )

    private class Sonic(icon: Icon) : JLabel(icon), Disposable {

        private var angle: Double = 0.0
        // Seven clicks halve it down: 1994, 997, 498, 249, 124, 62, 31, 15; the eighth click
        // starts the timer.
        private var counter = 1994
        // Stays a no-op until a timer starts, so dispose() does nothing if the icon never spun.
        private var stopAnimation: () -> Unit = {}

        init {
            // Clicks halve the counter; once it reaches 15 a click starts the icon spinning
            addClickAction {
                if (counter != 15) {
                    counter = counter shr 1
                } else {
                    // A Swing Timer fires on the event thread every 50 ms, adding a fixed step to
                    // the angle, which rotate() reads as radians, then repainting.
                    val timer = Timer(50) {
                        angle += 0.052359876666666666
                        repaint()
                    }
                    stopAnimation = { timer.stop() }
                    timer.start()
                }
            }
        }

        override fun dispose() {
            stopAnimation()
        }

        override fun paintComponent(g: Graphics) {
            // Drawing on a copy keeps the rotation and hints off the caller's Graphics; the
            // rotation is about the label's centre, so the icon spins in place.
            val g2d = g.create() as? Graphics2D
            val graphics = if (g2d != null) {
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                g2d.rotate(angle, width * 0.5, height * 0.5)
                g2d
            } else {
                g
            }
            super.paintComponent(graphics)
            graphics.dispose()
        }

        private fun addClickAction(onClick: () -> Unit) = addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) = onClick()
        })
    }
}
