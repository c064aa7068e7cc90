/*
 * Declares the language that links the diff file type to its highlighter.
 */
package ru.sydevex.jupyter.ui

import com.intellij.lang.Language

object NotebookDiffLanguage : Language("OpenIDEJupyterNotebookDiff")
