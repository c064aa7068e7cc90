// Stand-in for the IntelliJ Platform: a diff tool that replaces others for the requests it can show.
package com.intellij.diff

interface SuppressiveDiffTool : DiffTool {
    fun getSuppressedTools(): List<Class<out DiffTool>>
}
