// Stand-in for the IntelliJ Platform: one side of a diff.
package com.intellij.diff.contents

import com.intellij.openapi.fileTypes.FileType

interface DiffContent {
    /** The type the side is shown as (colouring); null when unknown. */
    val contentType: FileType?
}
