/*
 * Declares an application message-bus topic for subscription expiry and ban events; every callback
 * defaults to doing nothing, so implementers override only the events they need.
 */
package ru.sydevex.license.checker.licensing.lc

import com.intellij.util.application
import com.intellij.util.messages.Topic

interface SubscriptionNotificationsListener {

  companion object {
    @JvmField
    val TOPIC: Topic<SubscriptionNotificationsListener> = Topic.create("Subscription Expiration Notifications", SubscriptionNotificationsListener::class.java)

    /**
     * Calls on this publisher reach the topic's subscribers synchronously, on the calling thread.
     */
    @JvmStatic
    fun syncPublisher(): SubscriptionNotificationsListener = application.messageBus.syncPublisher(TOPIC)
  }

  fun subscriptionAboutToExpire(days: Long, trial: Boolean) = Unit

  fun trialSubscriptionExpired() = Unit

  fun subscriptionExpired() = Unit

  fun subscriptionBanned() = Unit
}
