package ru.sydevex.jupyter.platform

import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.impl.EditorEmbeddedComponentManager
import com.intellij.openapi.editor.impl.EditorImpl
import javax.swing.JComponent

/**
 * Embeds [component] as a full-width block inlay at [offset] of [editor], shown above or below the
 * line per [showAbove]. Returns the inlay, or null if it could not be added.
 */
internal fun embedBlockInlay(
    editor: EditorImpl,
    component: JComponent,
    offset: Int,
    showAbove: Boolean,
    priority: Int,
    relatesToPrecedingText: Boolean = !showAbove,
): Inlay<*>? {
    val inlay =
        EditorEmbeddedComponentManager.getInstance().addComponent(
            editor,
            component,
            EditorEmbeddedComponentManager.Properties(
                EditorEmbeddedComponentManager.ResizePolicy.none(),
                null,
                relatesToPrecedingText,
                showAbove, // showAbove
                true, // showWhenFolded
                true, // fullWidth
                priority,
                offset,
            ),
        ) ?: return null
    // Lays out the new component first, so the inlay update that follows can pick up its size.
    component.revalidate()
    inlay.update()
    return inlay
}
