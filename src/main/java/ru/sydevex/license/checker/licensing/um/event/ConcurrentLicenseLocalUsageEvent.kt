/*
 * Holds another machine's host name, address and license info, and posts itself synchronously to
 * ConcurrentLicenseLocalUsageListener subscribers on the application bus.
 */
package ru.sydevex.license.checker.licensing.um.event

import ru.sydevex.license.checker.licensing.um.LicenseInfoMessage

data class ConcurrentLicenseLocalUsageEvent(
    val hostName: String,
    val hostAddress: String,
    val otherMachineLicenseInfo: LicenseInfoMessage
) {
    fun post() =
        ConcurrentLicenseLocalUsageListener.syncPublisher().onConcurrentLicenseUsage(this)
}
