// Stand-in for the IntelliJ Platform: the view of one file's text for its PSI (the document's text when it has one).
package com.intellij.psi.impl

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.FileViewProvider

class SingleRootFileViewProvider(private val project: Project?, private val file: VirtualFile) : FileViewProvider {
    override fun getProject(): Project? = project
    override fun getVirtualFile(): VirtualFile = file
    override fun getContents(): CharSequence =
        FileDocumentManager.getInstance().getDocument(file)?.text ?: String(file.contentsToByteArray(), file.charset)
}
