/*
 * Carries a license number and posts itself synchronously to server-usage listeners.
 */
package ru.sydevex.license.checker.licensing.um.event

class ConcurrentLicenseServerUsageEvent(
    val licenseNo: String
) {
    fun post() =
        ConcurrentLicenseServerUsageListener.syncPublisher().onConcurrentLicenseUsage(this)
}
