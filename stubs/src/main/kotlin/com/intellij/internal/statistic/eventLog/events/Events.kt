// Stand-in for the IntelliJ Platform: usage-statistics events and their fields.
package com.intellij.internal.statistic.eventLog.events

import com.intellij.internal.statistic.eventLog.EventLogGroup

abstract class EventField<T>(val name: String)

/** A string field with the values it may take. */
class StringEventField(name: String, val allowedValues: List<String>) : EventField<String>(name)

class IntEventField(name: String) : EventField<Int>(name)

object EventFields {
    @JvmStatic
    fun String(name: String, allowedValues: List<String>): StringEventField = StringEventField(name, allowedValues)

    @JvmStatic
    fun Int(name: String): IntEventField = IntEventField(name)
}

class EventId(private val group: EventLogGroup, val eventId: String) {
    fun log() = group.log(eventId, emptyMap())
}

class EventId1<T>(private val group: EventLogGroup, val eventId: String, private val field: EventField<T>) {
    fun log(value: T) = group.log(eventId, mapOf(field.name to value))
}
