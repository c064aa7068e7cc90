/*
 * Shows the welcome screen when a project opens in an interactive IDE, at most once per IDE
 * baseline version. The init block keeps the activity out of command-line, headless and unit-test
 * runs. execute waits until the project is opened, then posts to the UI thread, then waits until
 * indexing ends. Only then does it check the registry flag and the persisted state before handing
 * off to WelcomeScreenHelper.
 */
package ru.sydevex.welcome.screen

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionNotApplicableException
import com.intellij.openapi.project.DumbAwareRunnable
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.startup.StartupManager
import com.intellij.openapi.util.registry.RegistryManager

internal class OpenIdeWelcomeScreenProjectActivity : ProjectActivity {

    /**
     * Throwing ExtensionNotApplicableException from the constructor tells the platform to drop
     * this activity, so execute does not run in those environments.
     */
    init {
        val app = ApplicationManager.getApplication()
        if (app.isCommandLine || app.isHeadlessEnvironment || app.isUnitTestMode) {
            throw ExtensionNotApplicableException.create()
        }
    }

    override suspend fun execute(project: Project) {
        StartupManager.getInstance(project).runAfterOpened(DumbAwareRunnable {
            // Skipped once the project has been closed or disposed
            ApplicationManager.getApplication().invokeLater(
                {
                    // smartInvokeLater waits for smart mode, so the editor opens only after
                    // indexing finishes.
                    DumbService.getInstance(project).smartInvokeLater {
                        showWelcomeScreen(project)
                    }
                },
                { !project.isOpen || project.isDisposed })

        })
    }

    private fun showWelcomeScreen(project: Project) {
        val isShowWelcomeScreen = RegistryManager.getInstance()
            .get("openide.registry.key.show.welcome.screen")
            .asBoolean()
        // The flag is checked before the state so that a disabled screen does not use up the
        // once-per-version mark.
        if (!isShowWelcomeScreen) {
            return
        }
        // This call records the current version before the helper runs, so the screen counts as
        // shown for this version whatever the helper then does.
        if (!OpenIdeWelcomeScreenState.getInstance().markShownForCurrentVersion()) {
            return
        }

        WelcomeScreenHelper(project).showWelcomeScreen()
    }

}
