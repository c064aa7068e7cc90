package ru.sydevex.jupyter.platform

import com.intellij.extapi.psi.PsiFileBase
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.util.Key
import com.intellij.psi.FileViewProvider

import ru.sydevex.jupyter.ipynb.NotebookDocumentBinding

/**
 * PSI for per-cell Jupyter Python text. Its module comes from the notebook recorded on the virtual
 * file.
 */
class JupyterPythonPsiFile(viewProvider: FileViewProvider) : PsiFileBase(viewProvider, JupyterPythonLanguage) {
    override fun getFileType(): JupyterPythonFileType = JupyterPythonFileType
    override fun toString(): String = "JupyterPythonPsiFile"

    /**
     * Answers `ModuleUtilCore.KEY_MODULE` lookups with the module of the original
     * notebook file (taken from `NotebookDocumentBinding.ORIGINAL_FILE_KEY`) and caches
     * it on the virtual file. A cached module that has been disposed is dropped and
     * resolved again. All other keys go to `super`.
     */
    override fun <T : Any?> getUserData(key: Key<T>): T? {
        // Only module lookups are handled here; every other key uses the default behaviour
        // unchanged.
        if (key !== ModuleUtilCore.KEY_MODULE) return super.getUserData(key)
        val vf = viewProvider.virtualFile

        // Cached / user-installed module on the anchor's own file.
        val cached = vf.getUserData(ModuleUtilCore.KEY_MODULE)
        if (cached != null) {
            @Suppress("UNCHECKED_CAST")
            if (!cached.isDisposed) return cached as T
            // Stale-dispose: drop the dead cache and recompute below.
            vf.putUserData(ModuleUtilCore.KEY_MODULE, null)
        }

        // Resolve via the original notebook file and cache only a successful result.
        if (ApplicationManager.getApplication().isReadAccessAllowed) {
            // Without an original file there is nothing to resolve from, and nothing is cached.
            val originalFile = vf.getUserData(NotebookDocumentBinding.ORIGINAL_FILE_KEY)
            if (originalFile != null) {
                val module = ModuleUtilCore.findModuleForFile(originalFile, project)
                if (module != null) {
                    vf.putUserData(ModuleUtilCore.KEY_MODULE, module)
                    @Suppress("UNCHECKED_CAST")
                    return module as T
                }
            }
        }
        // Reached without read access, without an original file, or when no module is found.
        // Nothing is cached, so a later call tries again.
        return super.getUserData(key)
    }
}
