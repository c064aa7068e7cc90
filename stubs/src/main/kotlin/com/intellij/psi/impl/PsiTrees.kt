// Stand-in for the IntelliJ Platform: syntax trees built from a lexer's tokens and a parser's markers.
package com.intellij.psi.impl

import com.intellij.lang.ASTNode
import com.intellij.lang.ParserDefinition
import com.intellij.lang.PsiBuilder
import com.intellij.lexer.Lexer
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.tree.IElementType

/** A node over `[start, end)` of [fileText]; its PSI is made on first use by the language's parser definition. */
class TreeNode(
    private val type: IElementType,
    private val start: Int,
    private val end: Int,
    private val fileText: CharSequence,
    private val definition: ParserDefinition?,
) : ASTNode {
    internal var parent: TreeNode? = null
    internal val children = ArrayList<TreeNode>()
    internal var isLeaf = false
    private var psi: PsiElement? = null

    /** The root node's PSI is its file. */
    fun bindFile(file: PsiElement) { psi = file }

    override fun getElementType(): IElementType = type
    override fun getText(): String = fileText.subSequence(start, end).toString()
    override fun getTextRange(): TextRange = TextRange(start, end)
    override fun getStartOffset(): Int = start
    override fun getTreeParent(): ASTNode? = parent
    override fun getChildren(): Array<ASTNode> = children.toTypedArray()

    /** Tokens have no PSI of their own here; the root's PSI is the file. */
    override fun getPsi(): PsiElement? = psi ?: if (isLeaf || definition == null) null else definition.createElement(this).also { psi = it }

    override fun toString(): String = "$type$textRange"
}

/** Lexes the whole text up front; markers become nodes when they are done. */
class PsiBuilderImpl(lexer: Lexer, private val text: CharSequence, private val definition: ParserDefinition?) : PsiBuilder {
    private class Token(val type: IElementType, val start: Int, val end: Int)

    private val tokens = ArrayList<Token>().apply {
        lexer.start(text, 0, text.length, 0)
        while (true) {
            val type = lexer.tokenType ?: break
            add(Token(type, lexer.tokenStart, lexer.tokenEnd))
            lexer.advance()
        }
    }
    private var index = 0
    private val open = ArrayList<MarkerImpl>()
    private var root: TreeNode? = null

    /**
     * Whitespace and comment tokens come back here like any other token, whereas the IntelliJ
     * Platform's builder skips the ones its parser definition names.
     */
    override fun getTokenType(): IElementType? = tokens.getOrNull(index)?.type

    override fun eof(): Boolean = index >= tokens.size

    override fun advanceLexer() {
        val t = tokens.getOrNull(index) ?: return
        open.lastOrNull()?.children?.add(TreeNode(t.type, t.start, t.end, text, definition).also { it.isLeaf = true })
        index++
    }

    override fun mark(): PsiBuilder.Marker = MarkerImpl(tokens.getOrNull(index)?.start ?: text.length).also { open.add(it) }

    override fun getTreeBuilt(): ASTNode = root ?: error("The parser closed no root marker")

    private inner class MarkerImpl(val start: Int) : PsiBuilder.Marker {
        val children = ArrayList<TreeNode>()

        override fun done(type: IElementType) {
            check(open.lastOrNull() === this) { "Markers must be done innermost first" }
            open.removeAt(open.size - 1)
            val end = if (index > 0) maxOf(start, tokens[index - 1].end) else start
            val node = TreeNode(type, start, end, text, definition)
            for (c in children) { c.parent = node; node.children.add(c) }
            val outer = open.lastOrNull()
            if (outer != null) outer.children.add(node) else root = node
        }
    }

    companion object {
        /** The syntax tree of [text] by [definition]'s lexer and parser. */
        @JvmStatic
        fun parse(definition: ParserDefinition, project: Project?, text: CharSequence): TreeNode {
            val builder = PsiBuilderImpl(definition.createLexer(project), text, definition)
            return definition.createParser(project).parse(definition.fileNodeType, builder) as TreeNode
        }
    }
}
