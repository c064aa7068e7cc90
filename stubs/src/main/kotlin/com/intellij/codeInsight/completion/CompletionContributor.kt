// Stand-in for the IntelliJ Platform: code completion — contributors (plugin.xml completion.contributor, by
// language), what they are asked with, where they put items, and the handler that runs them at the caret.
package com.intellij.codeInsight.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.lang.LanguageExtension
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.HostQuestions
import com.intellij.testFramework.LightVirtualFile

abstract class CompletionContributor {
    open fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {}
}

class CompletionParameters(val editor: Editor, val offset: Int)

/** Keeps the items that start with the name being typed (ignoring case), once each. */
class CompletionResultSet(val prefix: String) {
    private val items = LinkedHashMap<String, LookupElement>()

    fun addElement(element: LookupElement) {
        // Only a case-insensitive startsWith here, while the platform's default prefix matcher
        // also matches camel-hump fragments.
        if (element.lookupString.startsWith(prefix, ignoreCase = true)) items.putIfAbsent(element.lookupString, element)
    }

    val elements: List<LookupElement> get() = items.values.toList()
}

/** Basic completion at the caret: the contributors of the file's language and of "any", in registration order. */
class CodeCompletionHandlerBase {
    fun invokeCompletion(project: Project, editor: Editor): List<LookupElement> {
        val file = editor.virtualFile
        val language = (file as? LightVirtualFile)?.language ?: (file?.fileType as? LanguageFileType)?.language
        val offset = editor.caretModel.offset
        val text = editor.document.charsSequence
        var start = offset
        while (start > 0 && (text[start - 1].isLetterOrDigit() || text[start - 1] == '_')) start--
        val result = CompletionResultSet(text.substring(start, offset))
        val contributors = if (language != null) EP.allForLanguage(language) else emptyList()
        for (c in contributors) c.fillCompletionVariants(CompletionParameters(editor, offset), result)
        // Prints the items where the platform would show a lookup popup.
        HostQuestions.out.println("[completion] ${result.elements.joinToString(", ")}")
        return result.elements
    }

    private companion object {
        val EP = LanguageExtension<CompletionContributor>("com.intellij.completion.contributor")
    }
}
