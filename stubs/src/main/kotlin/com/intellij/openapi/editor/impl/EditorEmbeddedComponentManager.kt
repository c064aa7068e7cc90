// Stand-in for the IntelliJ Platform: Swing components shown in an editor as block inlays (laid out over the inlay).
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.util.Disposer
import javax.swing.JComponent

class EditorEmbeddedComponentManager private constructor() {
    class ResizePolicy private constructor() {
        companion object {
            @JvmStatic
            fun none(): ResizePolicy = ResizePolicy()
        }
    }

    /** The inlay's place and look; [rendererFactory] is not used by the stand-in (the component paints itself). */
    class Properties(
        val resizePolicy: ResizePolicy,
        val rendererFactory: Any?,
        val relatesToPrecedingText: Boolean,
        val showAbove: Boolean,
        val showWhenFolded: Boolean,
        val fullWidth: Boolean,
        val priority: Int,
        val offset: Int,
    )

    /** Reserves the component's preferred height; the component itself is a child of the content component. */
    internal class EmbeddedRenderer(val component: JComponent) : EditorCustomElementRenderer {
        override fun calcWidthInPixels(inlay: Inlay<*>): Int = component.preferredSize.width
        override fun calcHeightInPixels(inlay: Inlay<*>): Int = component.preferredSize.height
    }

    /** Adds [component] over a new block inlay; disposing the inlay removes it. Null for an editor of another kind. */
    fun addComponent(editor: Editor, component: JComponent, properties: Properties): Inlay<*>? {
        val impl = editor as? EditorImpl ?: return null
        // `resizePolicy`, `showWhenFolded` and `fullWidth` are never read here; the platform
        // applies them to the component's sizing and folding.
        val inlay = impl.inlayModel.addBlockElement(
            properties.offset, properties.relatesToPrecedingText, properties.showAbove, properties.priority, EmbeddedRenderer(component),
        )
        component.putClientProperty(INLAY, inlay)
        impl.contentComponent.add(component)
        Disposer.register(inlay) {
            impl.contentComponent.remove(component)
            component.putClientProperty(INLAY, null)
            impl.contentComponent.revalidate()
            impl.contentComponent.repaint()
        }
        impl.contentComponent.revalidate()
        return inlay
    }

    companion object {
        internal const val INLAY = "EditorEmbeddedComponentManager.inlay"
        private val instance = EditorEmbeddedComponentManager()

        @JvmStatic
        fun getInstance(): EditorEmbeddedComponentManager = instance
    }
}
