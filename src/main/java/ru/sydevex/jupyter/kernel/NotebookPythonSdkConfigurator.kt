package ru.sydevex.jupyter.kernel

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.ProjectJdkTable
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.projectRoots.impl.SdkConfigurationUtil
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.roots.ModuleRootModificationUtil
import com.intellij.openapi.util.Computable
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.python.sdk.PythonSdkAdditionalData
import com.jetbrains.python.sdk.PythonSdkType
import com.jetbrains.python.sdk.PythonSdkUtil
import com.jetbrains.python.sdk.flavors.PyFlavorAndData
import com.jetbrains.python.sdk.flavors.PyFlavorData
import com.jetbrains.python.sdk.flavors.PythonSdkFlavor
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import ru.sydevex.jupyter.settings.JupyterProjectSettings

/**
 * Auto‑attaches a Python SDK to the **module** backing an opened notebook that has no
 * SDK yet, using the project-local interpreter, so code-insight can resolve its imports.
 *
 * Safe by construction:
 *  - never duplicates an SDK (adopts one that already points at that interpreter);
 *  - never overrides a module that already has an SDK.
 */
@Service(Service.Level.PROJECT)
internal class NotebookPythonSdkConfigurator(private val project: Project) {
    // Modules with an attach in progress — notebooks in the same project share (and can both
    // fire) this, so guard against redundant work + duplicate SDKs.
    private val inFlight = ConcurrentHashMap.newKeySet<String>()

    /** Non-blocking: hands off to a pooled thread. */
    fun ensureAsync(originalFile: VirtualFile) {
        // The default project is a template, not an opened one, so there is no module to attach an
        // SDK to.
        if (project.isDefault) return
        ApplicationManager.getApplication().executeOnPooledThread {
            // Failures are only logged here; nothing is rethrown from the pooled thread.
            runCatching { ensure(originalFile) }
                .onFailure { LOG.warn("Notebook Python SDK auto-config failed for ${originalFile.path}", it) }
        }
    }

    private fun ensure(originalFile: VirtualFile) {
        val dumb = DumbService.getInstance(project)
        // Waits until indexing is done before looking up the module. A file outside every module
        // ends here silently.
        val module = dumb.runReadActionInSmartMode(
            Computable { ModuleUtilCore.findModuleForFile(originalFile, project) }
        ) ?: return
        // Claims the module by name. A second notebook of the same module returns here while the
        // first attach is in flight. From this line on, every exit must release the name.
        if (!inFlight.add(module.name)) return

        // Becomes true once the EDT callback owns the release, so the outer catch must not drop
        // the entry early.
        var scheduledWrite = false
        try {
            // The module may already have an SDK — never override it.
            val hasSdk = dumb.runReadActionInSmartMode(
                Computable { ModuleRootManager.getInstance(module).sdk != null }
            )
            // Released by hand on each early return: a finally block would release before the
            // scheduled write has run.
            if (hasSdk) { inFlight.remove(module.name); return }

            val interpreter = resolveProjectLocalInterpreter() ?: run { inFlight.remove(module.name); return }
            // May touch the filesystem; runs on this pooled thread.
            val sdk = findOrCreateSdk(interpreter) ?: run { inFlight.remove(module.name); return }

            // From here the callback's finally releases the module.
            scheduledWrite = true
            ApplicationManager.getApplication().invokeLater({
                try {
                    // Project or module may be disposed between scheduling and running. The
                    // finally block still releases the entry.
                    if (project.isDisposed || module.isDisposed) return@invokeLater
                    // Registration is a write action.
                    runWriteAction {
                        // Another caller may have registered an SDK with this name meanwhile, so
                        // it is added only once.
                        if (ProjectJdkTable.getInstance().findJdk(sdk.name) == null) {
                            ProjectJdkTable.getInstance().addJdk(sdk)
                        }
                    }
                    // Checked again on the EDT, so an SDK set after the pooled-thread check is
                    // never overridden.
                    if (ModuleRootManager.getInstance(module).sdk == null) {
                        ModuleRootModificationUtil.setModuleSdk(module, sdk)
                        LOG.info("Attached Python SDK '${sdk.name}' to module '${module.name}' for notebook code-insight")
                    }
                } catch (e: Throwable) {
                    LOG.warn("Notebook Python SDK attach failed for module '${module.name}'", e)
                } finally {
                    inFlight.remove(module.name)
                }
            }, ModalityState.nonModal())
        } catch (e: Throwable) {
            // Release only when the write wasn't scheduled; the invokeLater path releases itself
            // once the write completes above.
            if (!scheduledWrite) inFlight.remove(module.name)
            // Rethrown so ensureAsync logs it.
            throw e
        }
    }

    /** The project-local interpreter to attach, or `null` when there is none.
     *  Resolution: manual override → `.venv`/`.venv-dev`. */
    private fun resolveProjectLocalInterpreter(): String? {
        // The manual override wins only if it is executable; otherwise resolution falls through to
        // the virtualenvs.
        JupyterProjectSettings.getInstance(project).pythonExecutableOrNull?.let {
            if (File(it).canExecute()) return File(it).absolutePath
        }
        val base = project.basePath ?: return null
        // Virtualenvs only.
        val venv = listOf(
            ".venv/bin/python", ".venv/Scripts/python.exe",
            ".venv-dev/bin/python", ".venv-dev/Scripts/python.exe",
        ).map { File(base, it) }.firstOrNull { it.canExecute() }?.absolutePath
        // List order is priority: `.venv` before `.venv-dev`, POSIX layout before Windows layout
        // within each. Null when none is executable.
        return venv
    }

    /** Returns — creating if needed — the SDK whose home **is** [interpreter], or `null`.
     *
     *  An already registered Python SDK whose home has the same canonical path is reused as-is;
     *  only if none is registered is a new one created, with a flavor detected from our own path. */
    private fun findOrCreateSdk(interpreter: String): Sdk? {
        // Canonical paths let symlinked or relative spellings of one interpreter match. Falls back
        // to the raw path if canonicalization throws.
        val canon = runCatching { File(interpreter).canonicalPath }.getOrElse { interpreter }

        // 1) Already registered, pointing at this exact interpreter? Reuse it as-is.
        runReadAction {
            // Only Python SDKs count; any other SDK with the same home is ignored.
            ProjectJdkTable.getInstance().allJdks.firstOrNull { sdk ->
                PythonSdkUtil.isPythonSdk(sdk) &&
                    (sdk.homePath?.let { runCatching { File(it).canonicalPath }.getOrElse { _ -> it } } == canon)
            }
        }?.let { return it }

        // 2) None registered: create with an appropriate flavor.
        val home = LocalFileSystem.getInstance().refreshAndFindFileByPath(interpreter) ?: return null
        val allSdks = runReadAction { ProjectJdkTable.getInstance().allJdks.toList() }
        // Use the flavor detected for our path when it takes empty flavor data; otherwise fall
        // back to UnknownFlavor.
        val detected = PythonSdkFlavor.getFlavor(interpreter)
        // The flavor data is always Empty, so the flavor must expect Empty data (see
        // emptyDataFlavorOf).
        val additionalData = PythonSdkAdditionalData(
            PyFlavorAndData(
                PyFlavorData.Empty, emptyDataFlavorOf(detected),
            )
        )
        var created: Sdk? = null
        // Runs setupSdk under an invisible indicator on this pooled thread.
        ProgressManager.getInstance().runProcess(
            {
                // Only created here; ensure adds it to ProjectJdkTable later under a write action.
                created = SdkConfigurationUtil.setupSdk(
                    allSdks.toTypedArray(),
                    home,
                    PythonSdkType.getInstance(),
                    false,
                    additionalData,
                    null,
                )
            },
            EmptyProgressIndicator(ModalityState.nonModal()),
        )
        // Null when setupSdk returned none.
        return created
    }

    companion object {
        private val LOG = Logger.getInstance(NotebookPythonSdkConfigurator::class.java)
        fun getInstance(project: Project): NotebookPythonSdkConfigurator =
            project.getService(NotebookPythonSdkConfigurator::class.java)
    }
}
