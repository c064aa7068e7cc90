// Stand-in for the IntelliJ Platform: derived observable properties and Swing event shortcuts.
package com.intellij.openapi.observable.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.util.Disposer
import java.awt.Component
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent

/** A read-only view of this property through [map], recomputed on each read. */
fun <T, R> ObservableProperty<T>.transform(map: (T) -> R): ObservableProperty<R> {
    val source = this
    return object : ObservableProperty<R> {
        override fun get(): R = map(source.get())
        override fun afterChange(parentDisposable: Disposable?, listener: (R) -> Unit) =
            source.afterChange(parentDisposable) { listener(map(it)) }
    }
}

fun Component.whenFocusGained(parentDisposable: Disposable? = null, listener: (FocusEvent) -> Unit) {
    val adapter = object : FocusAdapter() {
        override fun focusGained(e: FocusEvent) = listener(e)
    }
    addFocusListener(adapter)
    if (parentDisposable != null) Disposer.register(parentDisposable) { removeFocusListener(adapter) }
}

fun Component.whenKeyPressed(parentDisposable: Disposable? = null, listener: (KeyEvent) -> Unit) {
    val adapter = object : KeyAdapter() {
        override fun keyPressed(e: KeyEvent) = listener(e)
    }
    addKeyListener(adapter)
    if (parentDisposable != null) Disposer.register(parentDisposable) { removeKeyListener(adapter) }
}
