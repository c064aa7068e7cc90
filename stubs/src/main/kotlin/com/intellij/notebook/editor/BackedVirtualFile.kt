// Stand-in for the IntelliJ notebooks module: a file that stands for another one (its origin).
package com.intellij.notebook.editor

import com.intellij.openapi.vfs.VirtualFile

interface BackedVirtualFile {
    val originFile: VirtualFile
}
