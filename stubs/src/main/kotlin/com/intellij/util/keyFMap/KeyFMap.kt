// Stand-in for the IntelliJ Platform: an immutable map from user-data keys to values.
package com.intellij.util.keyFMap

import com.intellij.openapi.util.Key

class KeyFMap private constructor(private val map: Map<Key<*>, Any>) {
    fun <V : Any> plus(key: Key<V>, value: V): KeyFMap = KeyFMap(map + (key to value))

    @Suppress("UNCHECKED_CAST")
    operator fun <V : Any> get(key: Key<V>): V? = map[key] as V?

    override fun equals(other: Any?): Boolean = other is KeyFMap && other.map == map
    override fun hashCode(): Int = map.hashCode()
    override fun toString(): String = map.toString()

    companion object {
        @JvmField
        val EMPTY_MAP: KeyFMap = KeyFMap(emptyMap())
    }
}
