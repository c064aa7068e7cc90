// Stand-in for the IntelliJ Platform: a thread-safe observable value.
package com.intellij.openapi.observable.properties

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference

open class AtomicProperty<T>(initial: T) : ObservableMutableProperty<T> {
    private val value = AtomicReference(initial)
    private val listeners = CopyOnWriteArrayList<(T) -> Unit>()

    override fun get(): T = value.get()

    override fun set(value: T) {
        this.value.set(value)
        listeners.forEach { it(value) }
    }

    override fun afterChange(parentDisposable: Disposable?, listener: (T) -> Unit) {
        listeners.add(listener)
        if (parentDisposable != null) Disposer.register(parentDisposable) { listeners.remove(listener) }
    }
}

/**
 * Unlike the platform's, this offers no set(), reset(), afterSet or afterReset.
 */
class AtomicBooleanProperty(initial: Boolean) : AtomicProperty<Boolean>(initial)
