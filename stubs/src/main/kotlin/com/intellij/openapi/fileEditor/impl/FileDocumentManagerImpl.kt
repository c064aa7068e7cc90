// Stand-in for the IntelliJ Platform: one document per text file (line ends kept as "\n"), saved back with the
// file's own line separator and charset; listeners hear saving and loading.
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileDocumentManagerListener
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.NonPhysicalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import java.util.concurrent.ConcurrentHashMap

class FileDocumentManagerImpl : FileDocumentManagerBase() {
    private val documents = ConcurrentHashMap<VirtualFile, DocumentImpl>()
    private val savedStamps = ConcurrentHashMap<Document, Long>()

    private fun publisher(): FileDocumentManagerListener = ApplicationManager.getApplication().messageBus.syncPublisher(FileDocumentManagerListener.TOPIC)

    private fun each(action: (FileDocumentManagerListener) -> Unit) {
        action(publisher())
        LISTENERS.forEachExtensionSafe { action(it) }
    }

    override fun getDocument(file: VirtualFile): Document? {
        if (file.isDirectory || file.fileType.isBinary) return null
        documents[file]?.let { return it }
        val raw = if (file is LightVirtualFile) file.content.toString() else String(file.contentsToByteArray(), file.charset)
        val separator = if (raw.contains("\r\n")) "\r\n" else if (raw.contains('\r')) "\r" else "\n"
        val document = DocumentImpl(raw.replace("\r\n", "\n").replace('\r', '\n'))
        document.putUserData(FILE_KEY, file)
        document.putUserData(SEPARATOR_KEY, separator)
        document.setReadOnly(!file.isWritable)
        val existing = documents.putIfAbsent(file, document)
        if (existing != null) return existing
        savedStamps[document] = document.modificationStamp
        each { it.fileContentLoaded(file, document) }
        return document
    }

    override fun getCachedDocument(file: VirtualFile): Document? = documents[file]

    override fun getFile(document: Document): VirtualFile? = document.getUserData(FILE_KEY)

    override fun isDocumentUnsaved(document: Document): Boolean =
        getFile(document) != null && savedStamps[document] != document.modificationStamp

    override fun isFileModified(file: VirtualFile): Boolean = documents[file]?.let { isDocumentUnsaved(it) } == true

    override fun getUnsavedDocuments(): Array<Document> =
        documents.values.filter { isDocumentUnsaved(it) && isTracked(getFile(it)!!) }.toTypedArray()

    /** Files outside any real file system are saved only when they ask for it ([TRACK_NON_PHYSICAL]). */
    private fun isTracked(file: VirtualFile): Boolean =
        (file !is LightVirtualFile && file.fileSystem !is NonPhysicalFileSystem) || file.getUserData(TRACK_NON_PHYSICAL) == true

    override fun saveDocument(document: Document) {
        val file = getFile(document) ?: return
        if (!isDocumentUnsaved(document) || !isTracked(file) || !file.isValid) return
        each { it.beforeDocumentSaving(document) }
        val text = document.text.replace("\n", document.getUserData(SEPARATOR_KEY) ?: "\n")
        ApplicationManager.getApplication().runWriteAction {
            if (file is LightVirtualFile) file.setContent(this, text, true) else file.setBinaryContent(text.toByteArray(file.charset))
        }
        savedStamps[document] = document.modificationStamp
        each { it.afterDocumentSaved(document) }
    }

    override fun saveAllDocuments() {
        each { it.beforeAllDocumentsSaving() }
        for (d in unsavedDocuments) saveDocument(d)
    }

    override fun reloadFromDisk(document: Document) {
        val file = getFile(document) ?: return
        val raw = if (file is LightVirtualFile) file.content.toString() else String(file.contentsToByteArray(), file.charset)
        val wasReadOnly = !document.isWritable
        document.setReadOnly(false)
        document.setText(raw.replace("\r\n", "\n").replace('\r', '\n'))
        document.setReadOnly(wasReadOnly)
        savedStamps[document] = document.modificationStamp
        // Listeners hear only fileContentReloaded, whereas the IntelliJ Platform also sends
        // beforeFileContentReload before it replaces the text.
        each { it.fileContentReloaded(file, document) }
    }

    companion object {
        private val FILE_KEY = Key.create<VirtualFile>("FileDocumentManagerImpl.file")
        private val SEPARATOR_KEY = Key.create<String>("FileDocumentManagerImpl.lineSeparator")
        private val LISTENERS = ExtensionPointName<FileDocumentManagerListener>("com.intellij.fileDocumentManagerListener")
    }
}
