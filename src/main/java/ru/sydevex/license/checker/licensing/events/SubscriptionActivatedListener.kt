/*
 * Declares the application message bus topic for subscription-activated events. @JvmField exposes
 * the topic to Java as a static field, and fun interface lets subscribers pass a lambda.
 * syncPublisher returns a proxy that delivers calls synchronously.
 */
package ru.sydevex.license.checker.licensing.events

import com.intellij.util.application
import com.intellij.util.messages.Topic
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

fun interface SubscriptionActivatedListener {
    fun subscriptionActivated()

    companion object {
        @JvmField
        val SUBSCRIPTION_ACTIVATED_TOPIC: Topic<SubscriptionActivatedListener> =
            Topic.create("Subscription activated event", SubscriptionActivatedListener::class.java)

        @JvmStatic
        fun syncPublisher(): SubscriptionActivatedListener =
            application.messageBus.syncPublisher(SUBSCRIPTION_ACTIVATED_TOPIC)
    }
}
