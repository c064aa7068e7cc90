/*
 * Defines the application message-bus topic for local concurrent-license events; subscribers
 * implement onConcurrentLicenseUsage, and syncPublisher returns a proxy that calls each subscriber
 * directly on the posting thread.
 */
package ru.sydevex.license.checker.licensing.um.event

import com.intellij.util.getApplication
import com.intellij.util.messages.Topic

interface ConcurrentLicenseLocalUsageListener {
    fun onConcurrentLicenseUsage(event: ConcurrentLicenseLocalUsageEvent)

    companion object {
        val TOPIC = Topic.create(
                "Local concurrent license usage listener",
                ConcurrentLicenseLocalUsageListener::class.java
        )

        @JvmStatic
        fun syncPublisher() = getApplication().messageBus
                .syncPublisher(TOPIC) as ConcurrentLicenseLocalUsageListener
    }
}
