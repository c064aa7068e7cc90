// Stand-in for the IntelliJ Platform: a content diff request built from its parts.
package com.intellij.diff.requests

import com.intellij.diff.contents.DiffContent

class SimpleDiffRequest(
    override val title: String?,
    override val contents: List<DiffContent>,
    override val contentTitles: List<String?>,
) : ContentDiffRequest() {
    constructor(title: String?, content1: DiffContent, content2: DiffContent, title1: String?, title2: String?) :
        this(title, listOf(content1, content2), listOf(title1, title2))

    init {
        require(contents.size == contentTitles.size) { "one title per content" }
    }
}
