// Stand-in for the IntelliJ Platform: asked before a project closes; false keeps it open (projectCloseHandler extension).
package com.intellij.openapi.project

interface ProjectCloseHandler {
    fun canClose(project: Project): Boolean
}
