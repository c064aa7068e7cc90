// Stand-in for the IntelliJ Platform: the side-by-side diff viewer (one editor per side).
package com.intellij.diff.tools.simple

import com.intellij.diff.DiffContext
import com.intellij.diff.FrameDiffTool
import com.intellij.diff.impl.DiffViewerImpl
import com.intellij.diff.requests.ContentDiffRequest
import com.intellij.diff.requests.DiffRequest

object SimpleDiffTool : FrameDiffTool {
    override fun getName(): String = "Side-by-side viewer"

    /**
     * Any two contents pass here, unlike the platform viewer, which needs text contents on its
     * sides.
     */
    override fun canShow(context: DiffContext, request: DiffRequest): Boolean =
        request is ContentDiffRequest && request.contents.size == 2

    override fun createComponent(context: DiffContext, request: DiffRequest): FrameDiffTool.DiffViewer =
        DiffViewerImpl(context, request as ContentDiffRequest)
}
