// Stand-in for the IntelliJ Platform: told on the application's message bus when a project has been closed.
package com.intellij.openapi.project

import com.intellij.util.messages.Topic

interface ProjectCloseListener {
    fun projectClosed(project: Project) {}

    companion object {
        @JvmField
        val TOPIC: Topic<ProjectCloseListener> = Topic.create("Project closed", ProjectCloseListener::class.java)
    }
}
