// Stand-in for the IntelliJ Platform: makes diff sides from text or documents.
package com.intellij.diff

import com.intellij.diff.contents.DocumentContent
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.project.Project
import com.intellij.testFramework.LightVirtualFile

class DiffContentFactory private constructor() {
    /** A side over a new document holding [text], shown as plain text. */
    fun create(project: Project?, text: String): DocumentContent = create(project, text, PlainTextFileType.INSTANCE)

    /** The document is that of an in-memory file of [type], so editors over it know their file. */
    fun create(project: Project?, text: String, type: FileType?): DocumentContent {
        val file = LightVirtualFile("diff", type ?: PlainTextFileType.INSTANCE, text)
        val document = FileDocumentManager.getInstance().getDocument(file) ?: EditorFactory.getInstance().createDocument(text)
        return DocumentContent(document, type)
    }

    /** A side over an existing document; edits in the diff land in it. */
    fun create(project: Project?, document: Document, type: FileType?): DocumentContent =
        DocumentContent(document, type, FileDocumentManager.getInstance().getFile(document))

    companion object {
        private val instance = DiffContentFactory()

        @JvmStatic
        fun getInstance(): DiffContentFactory = instance
    }
}
