// Stand-in for the IntelliJ Platform: a state class whose properties are declared with delegates.
package com.intellij.openapi.components

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

abstract class BaseState {
    protected fun <T> list(): ReadWriteProperty<BaseState, MutableList<T>> = object : ReadWriteProperty<BaseState, MutableList<T>> {
        private var value: MutableList<T> = ArrayList()
        override fun getValue(thisRef: BaseState, property: KProperty<*>): MutableList<T> = value
        override fun setValue(thisRef: BaseState, property: KProperty<*>, value: MutableList<T>) {
            this.value = value
        }
    }

    /** Takes every property value of [state], a state of the same class; lists are copied, not shared. */
    fun copyFrom(state: BaseState) {
        var type: Class<*> = javaClass
        while (type != BaseState::class.java) {
            type.declaredFields.filter { !java.lang.reflect.Modifier.isStatic(it.modifiers) }.forEach { copyField(it, state, this) }
            type = type.superclass
        }
    }

    private fun copyField(field: java.lang.reflect.Field, from: Any, to: Any) {
        field.isAccessible = true
        when (val value = field.get(from)) {
            // A delegated property: copy what its delegate holds.
            is ReadWriteProperty<*, *> -> value.javaClass.declaredFields.forEach { copyField(it, value, field.get(to)) }
            is List<*> -> field.set(to, ArrayList(value))
            else -> field.set(to, value)
        }
    }
}
