package ru.sydevex.jupyter.platform

import com.intellij.lang.Language
import com.intellij.notebook.editor.BackedVirtualFile
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.testFramework.LightVirtualFile

/**
 * In-memory per-cell Python file. It lives in [JupyterCellFileSystem], reports
 * [cellPath] as its path and exposes the notebook it belongs to via [BackedVirtualFile].
 */
class JupyterPythonLightVirtualFile(
    name: String,
    text: CharSequence,
    private val cellPath: String,
    /**
     * The notebook file this per-cell file was created for.
     */
    override val originFile: VirtualFile,
) : LightVirtualFile(name, JupyterPythonFileType, text), BackedVirtualFile {

    /**
     * Cells always report the Jupyter Python language, whatever the file type would give.
     */
    override fun getLanguage(): Language = JupyterPythonLanguage

    /**
     * The file reports JupyterCellFileSystem instead of the file system LightVirtualFile uses by
     * default.
     */
    override fun getFileSystem(): VirtualFileSystem = JupyterCellFileSystem.getInstance()

    /**
     * The path is cellPath as given; it does not depend on the file name.
     */
    override fun getPath(): String = cellPath
}
