/*
 * Declares the application-bus topic for concurrent license use reported by the license server;
 * syncPublisher returns a proxy whose calls reach subscribers synchronously on the caller's
 * thread.
 */
package ru.sydevex.license.checker.licensing.um.event

import com.intellij.util.getApplication
import com.intellij.util.messages.Topic

interface ConcurrentLicenseServerUsageListener {
    fun onConcurrentLicenseUsage(event: ConcurrentLicenseServerUsageEvent)

    companion object {
        val TOPIC = Topic(
            "License server concurrent usage listener",
            ConcurrentLicenseServerUsageListener::class.java
        )

        @JvmStatic
        fun syncPublisher() = getApplication().messageBus
            .syncPublisher(TOPIC) as ConcurrentLicenseServerUsageListener
    }
}
