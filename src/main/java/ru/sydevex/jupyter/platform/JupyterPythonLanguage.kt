/*
 * Top-level language derived from `JupyterLanguage`. The lines provider tags every cell interval
 * with it, and the file type is bound to it.
 */
package ru.sydevex.jupyter.platform

import com.intellij.lang.Language
import com.intellij.notebooks.jupyter.core.jupyter.JupyterLanguage

/**
 * Топ-уровневый pseudo-язык, дочерний к [JupyterLanguage].
 */
object JupyterPythonLanguage : Language(JupyterLanguage, "OpenIDEJupyterPython") {
    override fun isCaseSensitive(): Boolean = true
    /**
     * Returns the singleton, so deserialization does not create a second language instance.
     */
    private fun readResolve(): Any = JupyterPythonLanguage
}
