// Stand-in for the IntelliJ Platform: a diff of two (or three) contents, each with a title.
package com.intellij.diff.requests

import com.intellij.diff.contents.DiffContent

abstract class ContentDiffRequest : DiffRequest() {
    abstract val contents: List<DiffContent>

    abstract val contentTitles: List<String?>
}
