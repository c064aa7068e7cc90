package ru.sydevex.jupyter.platform

import com.intellij.lang.ASTNode
import com.intellij.lang.ParserDefinition
import com.intellij.lang.PsiParser
import com.intellij.lexer.Lexer
import com.intellij.openapi.project.Project
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.tree.IFileElementType
import com.intellij.psi.tree.TokenSet

/**
 * ParserDefinition for the Jupyter Python language: a flat PSI with one host
 * element covering the file content, and no comment or string literal tokens.
 */
class JupyterPythonParserDefinition : ParserDefinition {
    override fun createLexer(project: Project?): Lexer = JupyterPythonLexer()
    override fun createParser(project: Project?): PsiParser = JupyterPythonParser()
    override fun getFileNodeType(): IFileElementType = JUPYTER_PYTHON_FILE
    /**
     * With an empty set, no token counts as a comment in this language.
     */
    override fun getCommentTokens(): TokenSet = TokenSet.EMPTY
    /**
     * With an empty set, no token counts as a string literal in this language.
     */
    override fun getStringLiteralElements(): TokenSet = TokenSet.EMPTY
    /**
     * Every node other than the file root becomes a JupyterPythonHostElement, including the single
     * content node.
     */
    override fun createElement(node: ASTNode): PsiElement = JupyterPythonHostElement(node)
    override fun createFile(viewProvider: FileViewProvider): PsiFile = JupyterPythonPsiFile(viewProvider)
}
