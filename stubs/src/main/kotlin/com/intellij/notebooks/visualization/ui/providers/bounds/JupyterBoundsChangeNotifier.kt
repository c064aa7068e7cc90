// Stand-in for the IntelliJ notebooks module: tells that cells' places may have changed (the content was laid out
// again or its lines changed); updates can be held back during a batch.
package com.intellij.notebooks.visualization.ui.providers.bounds

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.util.concurrent.CopyOnWriteArrayList

class JupyterBoundsChangeNotifier private constructor() {
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    private var postponed = 0
    private var pending = false

    fun subscribe(parentDisposable: Disposable, listener: () -> Unit) {
        listeners.add(listener)
        Disposer.register(parentDisposable) { listeners.remove(listener) }
    }

    fun postponeUpdates() {
        postponed++
    }

    /** Ends a [postponeUpdates]; when the last one ends, a change held back is told. */
    fun performPostponed() {
        if (postponed > 0) postponed--
        if (postponed == 0 && pending) {
            pending = false
            listeners.forEach { it() }
        }
    }

    private fun boundsChanged() {
        if (postponed > 0) pending = true else listeners.forEach { it() }
    }

    companion object {
        private val KEY = Key.create<JupyterBoundsChangeNotifier>("com.intellij.notebooks.visualization.ui.providers.bounds.JupyterBoundsChangeNotifier")

        @JvmStatic
        fun install(editor: EditorImpl) {
            if (KEY.get(editor) != null) return
            val notifier = JupyterBoundsChangeNotifier()
            KEY.set(editor, notifier)
            val resized = object : ComponentAdapter() {
                override fun componentResized(e: ComponentEvent) = notifier.boundsChanged()
            }
            editor.contentComponent.addComponentListener(resized)
            Disposer.register(editor.disposable) { editor.contentComponent.removeComponentListener(resized) }
            editor.document.addDocumentListener(object : DocumentListener {
                override fun documentChanged(event: DocumentEvent) {
                    if ('\n' in event.oldFragment || '\n' in event.newFragment) notifier.boundsChanged()
                }
            }, editor.disposable)
        }

        /** Throws for an editor it was not installed on. */
        @JvmStatic
        fun get(editor: EditorImpl): JupyterBoundsChangeNotifier = KEY.get(editor) ?: error("No bounds notifier on $editor")
    }
}
