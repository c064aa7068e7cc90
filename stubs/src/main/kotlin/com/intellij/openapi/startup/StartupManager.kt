// Stand-in for the IntelliJ Platform: runs work once a project has opened.
package com.intellij.openapi.startup

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
class StartupManager(private val project: Project) {
    /**
     * The stand-in host marks a project open before anything of it runs, so [runnable] runs at once on the
     * calling thread; a disposed project runs nothing.
     */
    fun runAfterOpened(runnable: Runnable) {
        if (!project.isDisposed) runnable.run()
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): StartupManager = project.getService(StartupManager::class.java)
    }
}
