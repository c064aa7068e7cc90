/*
 * Declares the license operations the plugin relies on and picks an implementation on each access
 * of provider: the first registered extension that is a LicenseAdapterServiceImpl, else a stub.
 * The stub reports no license and, when asked for the dialog, posts a warning notification to the
 * project and returns true.
 */
package ru.sydevex.jupyter.license

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

const val PLUGIN_ID = "ru.sydevex.jupyter"

interface LicenseAdapterService {
    fun hasActiveLicence(): Boolean
    fun hasLicense(): Boolean
    fun showLicenseDialogIfNeeded(project: Project): Boolean

    companion object {
        private val EP = ExtensionPointName.create<LicenseAdapterService>("ru.sydevex.jupyter.licenseChecker")

        /**
         * The lookup runs on every access, and other implementations registered for the extension
         * point are skipped.
         */
        val provider: LicenseAdapterService
            get() = EP.extensionList.firstOrNull { it is LicenseAdapterServiceImpl } ?: STUB

        private val STUB: LicenseAdapterService = object : LicenseAdapterService {
            override fun hasActiveLicence(): Boolean = false
            override fun hasLicense(): Boolean = false
            override fun showLicenseDialogIfNeeded(project: Project): Boolean {
                Notification("OpenIDE Jupyter", "License required",
                    "No active OpenIDE license found. Activate your subscription to use Jupyter notebooks.",
                    NotificationType.WARNING).notify(project)
                return true
            }
        }
    }
}
