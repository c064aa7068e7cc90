package ru.sydevex.jupyter.platform

import com.intellij.lang.ASTNode
import com.intellij.lang.PsiBuilder
import com.intellij.lang.PsiParser
import com.intellij.psi.tree.IElementType

/**
 * Wraps the whole token stream of a non-empty file in a single
 * JUPYTER_PYTHON_CONTENT node under the file root.
 */
class JupyterPythonParser : PsiParser {
    override fun parse(root: IElementType, builder: PsiBuilder): ASTNode {
        val fileMarker = builder.mark()
        // An empty file gets no content node, so no host element is created for it.
        if (!builder.eof()) {
            val wrapperMarker = builder.mark()
            // Every token is consumed, so the wrapper node spans the whole text.
            while (!builder.eof()) builder.advanceLexer()
            wrapperMarker.done(JUPYTER_PYTHON_CONTENT)
        }
        fileMarker.done(root)
        return builder.treeBuilt
    }
}
