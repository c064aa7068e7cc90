// Stand-in for the IntelliJ Platform: a suspending activity run after a project opens (postStartupActivity).
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

interface ProjectActivity {
    suspend fun execute(project: Project)
}
