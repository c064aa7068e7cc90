package ru.sydevex.jupyter.output

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.impl.EditorImpl

/**
 * Application service that resolves the [WidgetCommChannel] bound to an editor.
 */
interface WidgetCommProvider {

    /** Returns the live channel bound to [editor], or null if none is registered. */
    fun channelFor(editor: EditorImpl): WidgetCommChannel?

    companion object {
        // Looked up on every access instead of being cached, so callers always get the
        // application's currently registered service.
        val instance: WidgetCommProvider
            get() = ApplicationManager.getApplication().getService(WidgetCommProvider::class.java)
    }
}
