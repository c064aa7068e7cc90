// Stand-in for the Python plug-in: the PSI of a .py file, as its lines (a comment line is a PsiComment).
package com.jetbrains.python.psi.impl

import com.intellij.lang.ASTNode
import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.SingleRootFileViewProvider
import com.jetbrains.python.PythonLanguage
import com.jetbrains.python.psi.PyFile

class PyFileImpl(private val project: Project, private val file: VirtualFile) : UserDataHolderBase(), PyFile {
    private val viewProvider = SingleRootFileViewProvider(project, file)

    override fun getViewProvider(): FileViewProvider = viewProvider
    override fun getVirtualFile(): VirtualFile = file
    override fun getFileType(): FileType = file.fileType
    override fun getProject(): Project = project
    override fun getLanguage(): Language = PythonLanguage.INSTANCE
    override fun getParent(): PsiElement? = null
    override fun getContainingFile(): PsiFile = this
    override fun getText(): String = viewProvider.contents.toString()
    override fun getTextRange(): TextRange = TextRange(0, text.length)
    override fun getNode(): ASTNode? = null
    override fun replace(newElement: PsiElement): PsiElement = throw UnsupportedOperationException("A file is not replaced")

    /** One element per line, its line break included. */
    override fun getChildren(): Array<PsiElement> {
        val text = text
        // Each call builds new elements, so two calls never return the same objects, where the
        // plug-in's PSI keeps one element per node until the file changes.
        val lines = ArrayList<PsiElement>()
        var start = 0
        while (start < text.length) {
            val end = text.indexOf('\n', start).let { if (it < 0) text.length else it + 1 }
            val range = TextRange(start, end)
            // Here a comment element spans its whole line, with the leading spaces and the line
            // break, where the plug-in's comment token holds only the text from '#' to the line
            // end.
            lines += if (text.substring(start, end).trimStart().startsWith("#")) Comment(range) else Line(range)
            start = end
        }
        return lines.toTypedArray()
    }

    private open inner class Line(private val range: TextRange) : UserDataHolderBase(), PsiElement {
        override fun getProject(): Project = project
        override fun getLanguage(): Language = PythonLanguage.INSTANCE
        override fun getParent(): PsiElement = this@PyFileImpl
        override fun getChildren(): Array<PsiElement> = emptyArray()
        override fun getContainingFile(): PsiFile = this@PyFileImpl
        override fun getText(): String = this@PyFileImpl.text.substring(range.startOffset, range.endOffset)
        override fun getTextRange(): TextRange = range
        override fun getNode(): ASTNode? = null
        override fun replace(newElement: PsiElement): PsiElement = throw UnsupportedOperationException("not editable here")
    }

    private inner class Comment(range: TextRange) : Line(range), PsiComment
}
