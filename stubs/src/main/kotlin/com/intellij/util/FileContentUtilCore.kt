// Stand-in for the IntelliJ Platform: makes files be parsed again (after a move or a change of file type). The
// stand-in keeps no parsed trees or cached file types of files (both are made anew on each use), so there is
// nothing left to drop.
package com.intellij.util

import com.intellij.openapi.vfs.VirtualFile

object FileContentUtilCore {
    @JvmStatic
    fun reparseFiles(files: Collection<VirtualFile>) {
        // Nothing is cached per file (see above).
    }
}
