// Stand-in for the IntelliJ notebooks module: cell outputs — the keys a registered extractor gives for a cell
// (plugin.xml com.intellij.notebooks.outputDataKeyExtractor) and the registered factories of their components
// (com.intellij.notebooks.outputComponentFactory).
package com.intellij.notebooks.visualization.outputs

import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.JComponent

interface NotebookOutputDataKey {
    /** What two keys are compared by. */
    fun getContentForDiffing(): Any
}

interface NotebookOutputDataKeyExtractor {
    /** The keys of [interval]'s outputs; null when this extractor does not serve [file]. */
    fun extract(project: Project, file: VirtualFile, interval: NotebookCellLines.Interval): List<NotebookOutputDataKey>?

    companion object {
        @JvmField
        val EP_NAME = ExtensionPointName<NotebookOutputDataKeyExtractor>("com.intellij.notebooks.outputDataKeyExtractor")
    }
}

interface NotebookOutputComponentFactory<C : JComponent, K : NotebookOutputDataKey> {
    enum class Match { NONE, COMPATIBLE, SAME }

    enum class WidthStretching { STRETCH, NOTHING }

    class CreatedComponent<C : JComponent>(
        val component: C,
        val widthStretching: WidthStretching,
        val horizontalSteal: Boolean,
        val addBackgroundColor: Boolean,
        val collapsingComponentFactory: (() -> String)?,
        /** Disposed when the component leaves the editor. */
        val disposable: Disposable? = null,
    )

    val componentClass: Class<C>
    val outputDataKeyClass: Class<K>

    /** Whether [component] shows [outputDataKey] already (SAME), can be updated to (COMPATIBLE), or not (NONE). */
    fun match(component: C, outputDataKey: K): Match

    fun updateComponent(editor: EditorImpl, component: C, outputDataKey: K)

    /** Null when this factory does not render [outputDataKey]. */
    fun createComponent(editor: EditorImpl, outputDataKey: K): CreatedComponent<C>?

    companion object {
        @JvmField
        val EP_NAME = ExtensionPointName<NotebookOutputComponentFactory<*, *>>("com.intellij.notebooks.outputComponentFactory")
    }
}
