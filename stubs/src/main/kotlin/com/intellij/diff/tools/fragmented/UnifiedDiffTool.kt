// Stand-in for the IntelliJ Platform: the unified diff viewer (the changed lines of both sides in one view).
package com.intellij.diff.tools.fragmented

import com.intellij.diff.DiffContext
import com.intellij.diff.FrameDiffTool
import com.intellij.diff.impl.DiffViewerImpl
import com.intellij.diff.requests.ContentDiffRequest
import com.intellij.diff.requests.DiffRequest

object UnifiedDiffTool : FrameDiffTool {
    override fun getName(): String = "Unified viewer"

    override fun canShow(context: DiffContext, request: DiffRequest): Boolean =
        request is ContentDiffRequest && request.contents.size == 2

    override fun createComponent(context: DiffContext, request: DiffRequest): FrameDiffTool.DiffViewer =
        DiffViewerImpl(context, request as ContentDiffRequest, unified = true)
}
