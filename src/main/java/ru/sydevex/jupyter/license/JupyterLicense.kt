/*
 * Answers whether the plugin is licensed, caching the provider's answer for one second and showing
 * the activation dialog at most once every three seconds. Callers gate features with
 * requireActive, and refreshUi clears the cache and reruns editor notifications in every open,
 * undisposed project.
 */
package ru.sydevex.jupyter.license

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.ui.EditorNotifications

object JupyterLicense {
    private const val CACHE_TTL_MS = 1_000L
    private const val DIALOG_SUPPRESS_MS = 3_000L

    @Volatile private var cachedAt: Long = 0L
    @Volatile private var cachedActive: Boolean = false
    @Volatile private var lastDialogAt: Long = 0L

    fun isActive(): Boolean {
        val app = ApplicationManager.getApplication()
        // With no application, or in unit-test mode, the check always passes and the cache is left
        // untouched.
        if (app == null || app.isUnitTestMode) return true
        val now = System.currentTimeMillis()
        if (now - cachedAt < CACHE_TTL_MS) return cachedActive
        val value = LicenseAdapterService.provider.hasActiveLicence()
        cachedActive = value
        cachedAt = now
        return value
    }

    fun requireActive(project: Project?): Boolean {
        if (isActive()) return true
        if (project == null) return false
        val now = System.currentTimeMillis()
        if (now - lastDialogAt >= DIALOG_SUPPRESS_MS) {
            lastDialogAt = now
            LicenseAdapterService.provider.showLicenseDialogIfNeeded(project)
            // Clearing the cache makes the next isActive call ask the provider again, so a license
            // activated in the dialog takes effect at once.
            invalidate()
        }
        return false
    }

    fun invalidate() { cachedAt = 0L }

    fun refreshUi() {
        invalidate()
        ProjectManager.getInstance().openProjects.forEach { project ->
            if (!project.isDisposed) EditorNotifications.getInstance(project).updateAllNotifications()
        }
    }
}
