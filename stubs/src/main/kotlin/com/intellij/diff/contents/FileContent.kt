// Stand-in for the IntelliJ Platform: a diff side read from a file.
package com.intellij.diff.contents

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.vfs.VirtualFile

open class FileContent(val file: VirtualFile) : DiffContent {
    override val contentType: FileType? get() = file.fileType
}
