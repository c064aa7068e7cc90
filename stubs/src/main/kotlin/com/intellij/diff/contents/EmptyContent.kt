// Stand-in for the IntelliJ Platform: the missing side of a diff (a file added or deleted).
package com.intellij.diff.contents

import com.intellij.openapi.fileTypes.FileType

class EmptyContent : DiffContent {
    override val contentType: FileType? get() = null
}
