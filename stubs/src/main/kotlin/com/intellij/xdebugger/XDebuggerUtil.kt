// Stand-in for the XDebugger API: source positions, and the line breakpoint a click in the gutter toggles.
package com.intellij.xdebugger

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable
import com.intellij.xdebugger.breakpoints.XBreakpointType
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.breakpoints.XLineBreakpointType

class XDebuggerUtil private constructor() {
    /** [line] counts from 0. */
    fun createPosition(file: VirtualFile?, line: Int): XSourcePosition? {
        if (file == null || line < 0) return null
        return object : XSourcePosition {
            override fun getLine(): Int = line
            override fun getOffset(): Int {
                val document = FileDocumentManager.getInstance().getDocument(file) ?: return 0
                return if (line < document.lineCount) document.getLineStartOffset(line) else document.textLength
            }
            override fun getFile(): VirtualFile = file
            override fun createNavigatable(project: Project): Navigatable = OpenFileDescriptor(project, file, line, 0)
        }
    }

    /**
     * A click in the gutter at [line] (from 0): removes the line breakpoint there, else adds one of the first
     * registered line breakpoint type that can be put there (none: nothing happens).
     */
    fun toggleLineBreakpoint(project: Project, file: VirtualFile, line: Int) {
        val manager = XDebuggerManager.getInstance(project).breakpointManager
        manager.allBreakpoints.filterIsInstance<XLineBreakpoint<*>>().firstOrNull { it.fileUrl == file.url && it.line == line }
            ?.let { manager.removeBreakpoint(it); return }
        val type = XBreakpointType.EXTENSION_POINT_NAME.extensionList.filterIsInstance<XLineBreakpointType<*>>()
            .firstOrNull { it.canPutAt(file, line, project) } ?: return
        manager.addLineBreakpoint(type, file.url, line)
    }

    companion object {
        private val instance = XDebuggerUtil()

        @JvmStatic
        fun getInstance(): XDebuggerUtil = instance
    }
}
