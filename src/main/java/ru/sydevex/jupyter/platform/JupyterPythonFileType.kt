/*
 * Language file type for `JupyterPythonLanguage`, with an empty default extension and no icon.
 * `JupyterPythonHostElement.updateText` uses it to parse text into a temporary file.
 */
package ru.sydevex.jupyter.platform

import com.intellij.openapi.fileTypes.LanguageFileType
import javax.swing.Icon

object JupyterPythonFileType : LanguageFileType(JupyterPythonLanguage) {
    override fun getName(): String = "OpenIDEJupyterPythonNotebook"
    override fun getDescription(): String = "Python-flavoured Jupyter notebook (OpenIDE, in-memory)"
    override fun getDefaultExtension(): String = ""
    override fun getIcon(): Icon? = null
}
