// Stand-in for the IntelliJ Platform: opens a folder as a project (then its start-up activities run) and closes it.
package com.intellij.openapi.project.impl

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectCloseHandler
import com.intellij.openapi.project.ProjectCloseListener
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.startup.StartupActivity
import com.intellij.openapi.util.Disposer
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

class ProjectManagerImpl : ProjectManager() {
    private val open = CopyOnWriteArrayList<ProjectImpl>()
    private val app get() = ApplicationManager.getApplication() as ApplicationImpl
    private val defaultProject by lazy { ProjectImpl(null, app) }

    override fun getOpenProjects(): Array<Project> = open.toTypedArray()

    override fun getDefaultProject(): Project = defaultProject

    /**
     * Opens [dir] as a project; the returned future completes when its start-up activities
     * (`postStartupActivity`, in declaration order, on a pooled thread) have finished.
     */
    fun openProject(dir: Path): Pair<Project, CompletableFuture<Unit>> {
        val project = ProjectImpl(dir.toAbsolutePath().normalize(), app)
        project.opened = true
        open.add(project)
        val done = CompletableFuture<Unit>()
        app.executeOnPooledThread {
            for (activity in STARTUP.extensionList) {
                try {
                    runActivity(activity, project)
                } catch (t: Throwable) {
                    val cause = (t as? java.util.concurrent.ExecutionException)?.cause ?: t
                    System.err.println("[host] start-up activity ${activity.javaClass.name} failed: $cause")
                }
            }
            done.complete(Unit)
        }
        return project to done
    }

    private fun runActivity(activity: Any, project: Project) {
        when (activity) {
            is StartupActivity -> activity.runActivity(project)
            is ProjectActivity -> {
                val finished = CompletableFuture<Unit>()
                val body: suspend () -> Unit = { activity.execute(project) }
                // This stub runs a ProjectActivity with an empty coroutine context and blocks the
                // pooled thread until it ends, where IntelliJ gives it a project-scoped coroutine
                // context.
                body.startCoroutine(Continuation(EmptyCoroutineContext) { r -> r.fold({ finished.complete(Unit) }, { finished.completeExceptionally(it) }) })
                finished.get()
            }
        }
    }

    /** Closes [project] unless a projectCloseHandler refuses; true when it closed. */
    fun closeProject(project: Project): Boolean {
        CLOSE_HANDLERS.extensionList.firstOrNull { !it.canClose(project) }?.let {
            System.err.println("[host] ${it.javaClass.name} kept ${project.name} open")
            return false
        }
        open.remove(project)
        Disposer.dispose(project)
        ApplicationManager.getApplication().messageBus.syncPublisher(ProjectCloseListener.TOPIC).projectClosed(project)
        return true
    }

    companion object {
        private val STARTUP = ExtensionPointName<Any>("com.intellij.postStartupActivity")
        private val CLOSE_HANDLERS = ExtensionPointName<ProjectCloseHandler>("com.intellij.projectCloseHandler")
    }
}
