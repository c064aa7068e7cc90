/*
 * Handles the outcome of a license activation. On success it publishes a subscription-activated
 * event and, for products that require a license, shows a notification that differs for a trial
 * and a full activation. On failure it shows a warning dialog on the UI thread. Notifications for
 * the default project go to the first open project when one exists.
 */
package ru.sydevex.license.checker.licensing.su

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.Messages
import com.intellij.util.application

import ru.sydevex.license.checker.LicensingResourceBundle
import ru.sydevex.license.checker.licensing.events.SubscriptionActivatedListener
import ru.sydevex.license.checker.licensing.lc.ActivationResult
import ru.sydevex.license.checker.licensing.sm.HNotificationManager
import ru.sydevex.license.checker.licensing.sm.MainResourceBundle
import ru.sydevex.license.checker.product.OpenIdeProduct

fun licensePostActivationEvent(
    result: ActivationResult?,
    project: Project,
    trial: Boolean = false,
    showNotification: Boolean = true
) {

    if (result == ActivationResult.SUCCESS) {
        // The event is published even when showNotification is false, so listeners learn of every
        // successful activation whether or not the user sees anything.
        SubscriptionActivatedListener.syncPublisher().subscriptionActivated()

        if (showNotification && OpenIdeProduct.current.requiresLicense) {
            val message = when {
                trial -> LicensingResourceBundle.message("RSP.trlActSuc", OpenIdeProduct.current.displayName)
                else -> LicensingResourceBundle.message("RSP.actSuc", OpenIdeProduct.current.displayName)
            }

            // resolveNotificationProject swaps the default project for the first open project, if
            // any, before the notification manager is looked up.
            HNotificationManager.getInstance(resolveNotificationProject(project)).showNotification(message)
        }
    } else if (showNotification) {
        // A null result also reaches this branch and gets the activation-error title rather than
        // the warning title.
        val title = if (result == ActivationResult.INVALID_SUBSCRIPTION) {
            MainResourceBundle.message("warning")
        } else {
            LicensingResourceBundle.message("RSP.actErr")
        }

        // A null result, or a null message on the result, falls back to the generic unknown-error
        // text.
        val message = result?.errorMessage ?: MainResourceBundle.message("unknownError")
        // ModalityState.any() lets the dialog run even while a modal dialog is open. The project
        // is checked again inside the runnable because it may be disposed before the runnable
        // executes.
        application.invokeLater(
            {
                if (!project.isDisposed) {
                    Messages.showWarningDialog(project, message, title)
                }
            },
            ModalityState.any()
        )
    }
}

/**
 * Returns the given default project unchanged when no project is open.
 */
private fun resolveNotificationProject(project: Project): Project {
    return if (project.isDefault) {
        ProjectManager.getInstance().openProjects.firstOrNull() ?: project
    } else {
        project
    }
}
