/*
 * Decides whether a URL may be opened: file URLs and hosts outside the prefix list pass, while a
 * listed host passes only if the user allowed it before or OpenIdePluginUtil finds a non-bundled
 * plugin id. Otherwise a warning offering access is shown and false is returned.
 */
package ru.sydevex.io

import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationType

object BlackListUrls {
    /**
     * Host prefixes, matched case-insensitively against the URL after its scheme is removed.
     */
    private val urls = listOf(
        "resources.jetbrains.com",
        "download.jetbrains.com",
        "packages.jetbrains.team",
        "cache-redirector.jetbrains.com",
        "www.jetbrains.com",
        "intellij-test-discovery.labs.intellij.net",
        "forms-service.jetbrains.com",
        "ea-report.jetbrains.com",
        "plugins.jetbrains.com",
        "resources.jetbrains.com",
        "uploads.jetbrains.com",
        "analytics.services.jetbrains.com"
    )

    private val WITHOUT_PROTOCOL_REGEX = Regex("https?://")

    @JvmStatic
    fun isAvailableUrl(url: String): Boolean {
        if (url.startsWith("file")) {
            return true
        }

        val withoutProtocol = url.replaceFirst(WITHOUT_PROTOCOL_REGEX, "")
        if (urls.startsWith(withoutProtocol)) {
            // Stored entries are compared with the full URL including its scheme, so an allowed
            // entry also admits longer URLs that begin with it.
            return if (OpenIdePersistentUrlStorage.getInstance().urls.startsWith(url)) {
                true
            } else if (OpenIdePluginUtil.getInstance().findNonBundledPluginId(Throwable()) != null) {
                true
            } else {
                showAccessRequestNotification(url)
                false
            }
        }

        return true
    }

    private fun showAccessRequestNotification(url: String) {
        val allow = NotificationAction.createSimpleExpiring(OpenIdeBundle.message("allow.access")) {
            // Stores the exact URL, so a later identical request passes the first check.
            OpenIdePersistentUrlStorage.getInstance().urls.add(url)
        }
        Notification("Find Problems", OpenIdeBundle.message("access.to.untrusted.source"), url, NotificationType.WARNING).addAction(allow).notify(null)
    }

    // True if the url begins with any of the list's prefixes, ignoring case
    private fun List<String>.startsWith(url: String) = any { url.startsWith(it, ignoreCase = true) }
}
