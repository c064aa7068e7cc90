/*
 * Declares the element types for the Jupyter Python PSI tree: the file root and one content node.
 */
@file:JvmName("JupyterPythonParserDefinitionKt")

package ru.sydevex.jupyter.platform

import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.IFileElementType

val JUPYTER_PYTHON_FILE: IFileElementType = IFileElementType("OIJP_FILE", JupyterPythonLanguage)

/**
 * The parser wraps every token of a non-empty file in this node.
 */
val JUPYTER_PYTHON_CONTENT: IElementType = IElementType("OIJP_CONTENT", JupyterPythonLanguage)
