// Stand-in for the IntelliJ notebooks module: one cell of a notebook editor — its interval, hover and selection state,
// its controllers (from the registered factories) and its outputs (from the registered extractors and factories).
package com.intellij.notebooks.visualization.ui

import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.controllers.selfUpdate.SelfManagedCellController
import com.intellij.notebooks.visualization.controllers.selfUpdate.SelfManagedControllerFactory
import com.intellij.notebooks.visualization.outputs.NotebookOutputComponentFactory
import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKey
import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKeyExtractor
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.impl.EditorEmbeddedComponentManager
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.observable.properties.GraphProperty
import com.intellij.openapi.observable.properties.PropertyGraph
import com.intellij.openapi.util.Disposer
import java.awt.Rectangle
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel

class EditorCell internal constructor(val editor: EditorImpl, interval: NotebookCellLines.Interval) : Disposable {
    /** Null once the cell is gone. */
    @Volatile
    var intervalOrNull: NotebookCellLines.Interval? = interval
        internal set

    val type: CellType get() = (intervalOrNull ?: error("The cell is gone")).type

    val isHovered: GraphProperty<Boolean> = PropertyGraph().property(false)
    val isSelected: GraphProperty<Boolean> = PropertyGraph().property(false)

    val view: EditorCellView? get() = if (intervalOrNull != null) EditorCellView(this) else null

    private var controllers: List<SelfManagedCellController> = emptyList()
    private val outputs = Outputs()

    /** The components of the cell's outputs, in order. */
    val outputComponents: List<JComponent> get() = outputs.components()

    internal fun start() {
        controllers = SelfManagedControllerFactory.EP_NAME.extensionList.mapNotNull { f ->
            runCatching { f.createController(this) }.onFailure { System.err.println("[host] cell controller of $f failed: $it") }.getOrNull()
        }
        controllers.forEach { Disposer.register(this, it) }
        checkAndRebuildInlays()
        outputs.update()
    }

    /** Asks the controllers to follow the cell's lines, and moves the outputs under its last line. */
    fun checkAndRebuildInlays() {
        controllers.forEach { runCatching { it.checkAndRebuildInlays() } }
        outputs.reanchor()
    }

    internal fun updateOutputs() = outputs.update()

    internal fun setHovered(hovered: Boolean) {
        if (isHovered.get() != hovered) isHovered.set(hovered)
    }

    internal fun setSelected(selected: Boolean) {
        if (isSelected.get() != selected) isSelected.set(selected)
    }

    override fun dispose() {
        outputs.clear()
        intervalOrNull = null
    }

    /**
     * For each output key, the component shown for the previous key at that place is kept when its factory finds it
     * SAME, updated when COMPATIBLE; otherwise the first factory (in registration order) that creates a component wins.
     */
    private inner class Outputs {
        private inner class Shown(val factory: NotebookOutputComponentFactory<JComponent, NotebookOutputDataKey>, val component: JComponent, val disposable: Disposable?)

        private var shown: List<Shown> = emptyList()
        private var inlay: Inlay<*>? = null
        private val panel = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS); isOpaque = false }

        fun components(): List<JComponent> = shown.map { it.component }

        fun update() {
            val interval = intervalOrNull ?: return
            val project = editor.project ?: return
            val file = FileDocumentManager.getInstance().getFile(editor.document) ?: editor.virtualFile ?: return
            val keys = NotebookOutputDataKeyExtractor.EP_NAME.extensionList.firstNotNullOfOrNull { it.extract(project, file, interval) } ?: emptyList()
            val next = keys.mapIndexedNotNull { i, key -> keep(shown.getOrNull(i), key) ?: create(key) }
            if (next.size == shown.size && next.indices.all { next[it] === shown[it] }) return
            shown.filter { s -> next.none { it === s } }.forEach { s -> s.disposable?.let { Disposer.dispose(it) } }
            shown = next
            panel.removeAll()
            next.forEach { panel.add(it.component) }
            reanchor(force = true)
        }

        private fun keep(old: Shown?, key: NotebookOutputDataKey): Shown? {
            if (old == null || !old.factory.outputDataKeyClass.isInstance(key) || !old.factory.componentClass.isInstance(old.component)) return null
            return when (old.factory.match(old.component, key)) {
                NotebookOutputComponentFactory.Match.SAME -> old
                NotebookOutputComponentFactory.Match.COMPATIBLE -> old.also { it.factory.updateComponent(editor, it.component, key) }
                NotebookOutputComponentFactory.Match.NONE -> null
            }
        }

        private fun create(key: NotebookOutputDataKey): Shown? {
            for (f in NotebookOutputComponentFactory.EP_NAME.extensionList) {
                if (!f.outputDataKeyClass.isInstance(key)) continue
                @Suppress("UNCHECKED_CAST")
                val factory = f as NotebookOutputComponentFactory<JComponent, NotebookOutputDataKey>
                val created = factory.createComponent(editor, key) ?: continue
                return Shown(factory, created.component, created.disposable)
            }
            return null
        }

        /** The outputs sit in one block inlay below the cell's last line. */
        fun reanchor(force: Boolean = false) {
            val interval = intervalOrNull ?: return
            val anchor = interval.getCellEndOffset(editor)
            val current = inlay
            if (!force && (current == null && shown.isEmpty() || current != null && current.isValid && current.offset == anchor)) return
            current?.let { Disposer.dispose(it) }
            inlay = null
            if (shown.isEmpty()) return
            inlay = EditorEmbeddedComponentManager.getInstance().addComponent(
                editor, panel,
                EditorEmbeddedComponentManager.Properties(EditorEmbeddedComponentManager.ResizePolicy.none(), null, true, false, true, true, OUTPUT_PRIORITY, anchor),
            )
        }

        fun clear() {
            inlay?.let { Disposer.dispose(it) }
            inlay = null
            shown.forEach { s -> s.disposable?.let { Disposer.dispose(it) } }
            shown = emptyList()
        }
    }

    private companion object {
        const val OUTPUT_PRIORITY = 0
    }
}

/** Where a cell is drawn. */
class EditorCellView internal constructor(private val cell: EditorCell) {
    /** From the top of the cell's first line to the bottom of its last, across the content. */
    fun calculateBounds(): Rectangle {
        val editor = cell.editor
        val interval = cell.intervalOrNull ?: return Rectangle()
        val top = editor.offsetToXY(interval.getCellStartOffset(editor)).y
        val bottom = editor.offsetToXY(interval.getCellEndOffset(editor)).y + editor.lineHeight
        return Rectangle(0, top, editor.contentComponent.width, bottom - top)
    }
}
