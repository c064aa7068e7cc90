// Stand-in for the IntelliJ Platform: a group of usage-statistics events, whose logged events go to the idea log.
package com.intellij.internal.statistic.eventLog

import com.intellij.internal.statistic.eventLog.events.EventField
import com.intellij.internal.statistic.eventLog.events.EventId
import com.intellij.internal.statistic.eventLog.events.EventId1
import com.intellij.openapi.diagnostic.Logger

class EventLogGroup(val id: String, val version: Int) {
    private val events = LinkedHashSet<String>()

    fun registerEvent(eventId: String): EventId = EventId(this, register(eventId))

    fun <T> registerEvent(eventId: String, field: EventField<T>): EventId1<T> = EventId1(this, register(eventId), field)

    private fun register(eventId: String): String {
        require(events.add(eventId)) { "Event $eventId is registered twice in group $id" }
        return eventId
    }

    /**
     * Logs every event unconditionally, while the platform records events only when
     * usage-statistics recording is enabled.
     */
    internal fun log(eventId: String, data: Map<String, Any?>) {
        Logger.getInstance("#statistics").info("$id.v$version $eventId $data")
    }
}
