// Stand-in for the IntelliJ Platform: typed keys for user data, found again by name.
package com.intellij.openapi.util

import java.util.concurrent.ConcurrentHashMap

class Key<T> private constructor(private val name: String) {
    override fun toString(): String = name

    fun get(holder: UserDataHolder?): T? = holder?.getUserData(this)

    fun set(holder: UserDataHolder?, value: T?) {
        holder?.putUserData(this, value)
    }

    companion object {
        private val byName = ConcurrentHashMap<String, Key<*>>()

        @JvmStatic
        fun <T> create(name: String): Key<T> = Key<T>(name).also { byName.putIfAbsent(name, it) }

        @JvmStatic
        fun findKeyByName(name: String): Key<*>? = byName[name]
    }
}

interface UserDataHolder {
    fun <T> getUserData(key: Key<T>): T?
    fun <T> putUserData(key: Key<T>, value: T?)
}

open class UserDataHolderBase : UserDataHolder {
    private val data = ConcurrentHashMap<Key<*>, Any>()

    @Suppress("UNCHECKED_CAST")
    override fun <T> getUserData(key: Key<T>): T? = data[key] as T?

    override fun <T> putUserData(key: Key<T>, value: T?) {
        if (value == null) data.remove(key) else data[key] = value
    }
}
