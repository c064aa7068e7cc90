// Stand-in for the IntelliJ Platform's built-in server: its helper for the project a request should go to.
package org.jetbrains.ide

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager

/**
 * No abstract members here, unlike the platform class.
 */
abstract class RestService {
    companion object {
        /** The stand-in host tracks no focus, so this is the first open project. */
        @JvmStatic
        fun getLastFocusedOrOpenedProject(): Project? = ProjectManager.getInstance().openProjects.firstOrNull()
    }
}
