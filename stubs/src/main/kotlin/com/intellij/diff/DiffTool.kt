// Stand-in for the IntelliJ Platform: a way of showing a diff request (diff.DiffTool extension).
package com.intellij.diff

import com.intellij.diff.requests.DiffRequest

interface DiffTool {
    fun getName(): String

    fun canShow(context: DiffContext, request: DiffRequest): Boolean
}
