/*
 * Declares an application message bus topic for the enableSendingSidInStatistic event;
 * syncPublisher returns a proxy that delivers each call synchronously to every subscriber.
 */
package ru.sydevex.license.checker.licensing.events

import com.intellij.util.application
import com.intellij.util.messages.Topic

interface StatisticConfigurationListener {
    fun enableSendingSidInStatistic()

    companion object {
        val TOPIC: Topic<StatisticConfigurationListener> =
            Topic.create("Statistic configuration event", StatisticConfigurationListener::class.java)

        @JvmStatic
        fun syncPublisher(): StatisticConfigurationListener =
            application.messageBus.syncPublisher(TOPIC)
    }
}
