// Stand-in for the IntelliJ Platform: makes documents and editors and keeps the open editors.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList

class EditorFactoryImpl : EditorFactory() {
    private val editors = CopyOnWriteArrayList<EditorImpl>()
    private val listeners = CopyOnWriteArrayList<EditorFactoryListener>()

    override fun createDocument(text: CharSequence): Document = DocumentImpl(text)

    override fun createEditor(document: Document): Editor = createEditor(document, null, null, false)

    override fun createEditor(document: Document, project: Project?): Editor = createEditor(document, project, null, false)

    override fun createEditor(document: Document, project: Project?, file: VirtualFile?, isViewer: Boolean): Editor =
        createEditor(document, project, file, isViewer, null)

    override fun createEditor(document: Document, project: Project?, file: VirtualFile?, isViewer: Boolean, kind: EditorKind?): Editor =
        EditorImpl(document as DocumentImpl, project, file ?: FileDocumentManager.getInstance().getFile(document), isViewer).also { editor ->
            if (kind != null) editor.setEditorKind(kind)
            editors.add(editor)
            // Only listeners added through addEditorFactoryListener hear of new or released
            // editors here; the platform also tells the listeners registered on the
            // editorFactoryListener extension point.
            listeners.forEach { it.editorCreated(EditorFactoryEvent(this, editor)) }
        }

    override fun createViewer(document: Document): Editor = createEditor(document, null, null, true)

    override fun createViewer(document: Document, project: Project?): Editor = createEditor(document, project, null, true)

    override fun releaseEditor(editor: Editor) {
        (editor as EditorImpl).release()
        if (editors.remove(editor)) listeners.forEach { it.editorReleased(EditorFactoryEvent(this, editor)) }
    }

    override fun addEditorFactoryListener(listener: EditorFactoryListener, parentDisposable: Disposable) {
        listeners.add(listener)
        Disposer.register(parentDisposable) { listeners.remove(listener) }
    }

    override fun getAllEditors(): Array<Editor> = editors.toTypedArray()

    override fun getEditors(document: Document): Array<Editor> = editors.filter { it.document === document }.toTypedArray()
}
