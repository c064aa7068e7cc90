/*
 * Tracks whether a session with a qualifying project is active and announces its start and end on
 * AcceptableProjectListener's topic. The startup activity and the close listener forward to the
 * shared application service, but only outside unit-test mode and when the current product
 * requires a license. A single atomic flag links the two paths. The first import sets it and
 * publishes firstAcceptableProjectImported; a later close that finds no open project publishes
 * allAcceptableProjectsClosed and clears it, so the next import publishes again.
 */
package ru.sydevex.license.checker.licensing

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.smartReadActionBlocking
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectCloseListener
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.startup.ProjectActivity
import ru.sydevex.license.checker.licensing.sm.SubsLoggerDecorator
import ru.sydevex.license.checker.product.OpenIdeProduct
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Service(Service.Level.APP)
class ProjectWatcher {
    class MyAcceptableProjectImportListener : ProjectActivity {
        override suspend fun execute(project: Project) {
            if (!ApplicationManager.getApplication().isUnitTestMode && OpenIdeProduct.current.requiresLicense) {
                subsLog { debug("Project imported") }
                getInstance().someOpenIdeProjectImported(project)
            }
        }

    }

    class MyProjectManagerListener : ProjectCloseListener {
        override fun projectClosed(project: Project) {
            if (!ApplicationManager.getApplication().isUnitTestMode && OpenIdeProduct.current.requiresLicense) {
                subsLog { debug("Project closed") }
                getInstance().someProjectClosed()
            }
        }
    }

    /**
     * Stays true from the first published import until the all-closed event. getAndSet makes the
     * check and the set one atomic step, so concurrent imports publish only once.
     */
    private val notifiedFirstAcceptableProjectOpened = AtomicBoolean()

    public suspend fun someOpenIdeProjectImported(project: Project) {
        withContext(Dispatchers.Default) {
            // Moves off the caller's thread to the Default dispatcher and runs the check in a read
            // action once the project is out of dumb mode.
            smartReadActionBlocking(project) {
                if (!notifiedFirstAcceptableProjectOpened.getAndSet(true)) {
                    subsLog { debug("Acceptable project was opened") }
                    AcceptableProjectListener.syncPublisher()
                        .firstAcceptableProjectImported(project)
                }
            }
        }
    }

    fun someProjectClosed() {
        // A close arriving while the flag is false publishes nothing, so a closed event is only
        // published after an imported event has set the flag.
        if (!notifiedFirstAcceptableProjectOpened.get()) {
            return
        }
        val openedProject = ProjectManager.getInstance().openProjects
        // Counts every open project, of any kind; the event fires and the flag resets only when
        // the list is empty.
        val hasOpenedAcceptableProject = openedProject.any()
        if (!hasOpenedAcceptableProject) {
            subsLog { debug("All acceptable projects were closed") }
            AcceptableProjectListener.syncPublisher()
                .allAcceptableProjectsClosed()
            notifiedFirstAcceptableProjectOpened.set(false)
        }
    }

    companion object {
        private val subsLog = SubsLoggerDecorator(Logger.getInstance(ProjectWatcher::class.java))

        fun getInstance(): ProjectWatcher = service<ProjectWatcher>()
    }
}
