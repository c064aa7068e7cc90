// Stand-in for the IntelliJ Platform: observable properties that tell their listeners of each change.
package com.intellij.openapi.observable.properties

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

interface ObservableProperty<T> {
    fun get(): T

    /** Calls [listener] with the new value after every change, until [parentDisposable] is disposed. */
    fun afterChange(parentDisposable: Disposable?, listener: (T) -> Unit)

    /** Calls [listener] after every change for as long as the property lives. */
    fun afterChange(listener: (T) -> Unit) = afterChange(null, listener)
}

interface ObservableMutableProperty<T> : ObservableProperty<T> {
    fun set(value: T)
}

interface GraphProperty<T> : ObservableMutableProperty<T>

class PropertyGraph {
    fun <T> property(initial: T): GraphProperty<T> = SimpleProperty(initial)

    /**
     * Changes reach listeners and nothing else, whereas the platform's graph properties also take
     * part in PropertyGraph's dependency propagation between properties.
     */
    private class SimpleProperty<T>(@Volatile private var value: T) : GraphProperty<T> {
        private val listeners = CopyOnWriteArrayList<(T) -> Unit>()

        override fun get(): T = value

        override fun set(value: T) {
            this.value = value
            listeners.forEach { it(value) }
        }

        override fun afterChange(parentDisposable: Disposable?, listener: (T) -> Unit) {
            listeners.add(listener)
            if (parentDisposable != null) Disposer.register(parentDisposable) { listeners.remove(listener) }
        }
    }
}

fun <T> ObservableProperty<T>.whenPropertyChanged(parentDisposable: Disposable? = null, listener: (T) -> Unit) =
    afterChange(parentDisposable, listener)
