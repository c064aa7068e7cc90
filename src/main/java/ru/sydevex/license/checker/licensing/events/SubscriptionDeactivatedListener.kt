/*
 * Declares the application message bus topic for subscription-deactivated events. @JvmField
 * exposes the topic to Java as a static field, and fun interface lets subscribers pass a lambda.
 * syncPublisher returns a proxy that delivers calls synchronously.
 */
package ru.sydevex.license.checker.licensing.events

import com.intellij.util.application
import com.intellij.util.messages.Topic
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

fun interface SubscriptionDeactivatedListener {
    fun subscriptionDeactivated()

    companion object {
        @JvmField
        val SUBSCRIPTION_DEACTIVATION_TOPIC: Topic<SubscriptionDeactivatedListener> =
            Topic.create("Subscription deactivated event", SubscriptionDeactivatedListener::class.java)

        @JvmStatic
        fun syncPublisher(): SubscriptionDeactivatedListener =
            application.messageBus.syncPublisher(SUBSCRIPTION_DEACTIVATION_TOPIC)
    }
}
