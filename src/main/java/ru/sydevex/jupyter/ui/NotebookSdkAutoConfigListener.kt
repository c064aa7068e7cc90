package ru.sydevex.jupyter.ui

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.vfs.VirtualFile
import ru.sydevex.jupyter.kernel.NotebookPythonSdkConfigurator

/**
 * When an `.ipynb` opens, asks [ru.sydevex.jupyter.kernel.NotebookPythonSdkConfigurator]
 * of the project that owns the editor to make sure a Python SDK is configured.
 */
internal class NotebookSdkAutoConfigListener : FileEditorManagerListener {
    override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
        // Files with no extension or a different one are skipped; the comparison ignores case, so
        // "IPYNB" also matches.
        if (!file.extension.equals("ipynb", ignoreCase = true)) return
        NotebookPythonSdkConfigurator.getInstance(source.project).ensureAsync(file)
    }
}
