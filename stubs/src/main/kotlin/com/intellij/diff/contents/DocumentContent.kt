// Stand-in for the IntelliJ Platform: a diff side held in a document.
package com.intellij.diff.contents

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.vfs.VirtualFile

open class DocumentContent(
    val document: Document,
    override val contentType: FileType?,
    /** The file the document belongs to, if any (for colouring and navigation). */
    val highlightFile: VirtualFile? = null,
) : DiffContent
