/*
 * Opens a two-cell notebook and runs it, so that the kernel knows `my_variable` and `os`. It then
 * rewrites the last line and invokes code completion there. Completion is expected to list the
 * kernel's names, marked with the type text "kernel", and to show attribute names without their
 * qualifier.
 */
package ru.sydevex.jupyter.pylang

import com.intellij.codeInsight.completion.CodeCompletionHandlerBase
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.openapi.application.ApplicationManager
import kotlinx.serialization.json.JsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import ru.sydevex.jupyter.ipynb.Cell
import ru.sydevex.jupyter.ipynb.Notebook
import ru.sydevex.jupyter.ipynb.Source
import ru.sydevex.jupyter.platform.NotebookEditorFixture

/** Completion in a notebook editor asks the notebook's kernel. */
class KernelCompletionTest {
    @Test
    fun `names come from the live kernel, qualified ones without their qualifier`() = NotebookEditorFixture().use { fixture ->
        val editor = fixture.open(Notebook(listOf("my_variable = 1\nimport os", "my_va").map { Cell.Code(null, JsonObject(emptyMap()), Source.AsString(it), null, emptyList()) }))
        // Running first puts the names into the live kernel.
        fixture.runAll()
        // Replaces the document's last line with `text` in a write action, puts the caret at the
        // end and invokes completion. The cast assumes every item is a `LookupElementBuilder`.
        fun completeAfter(text: String): List<LookupElementBuilder> = fixture.edt {
            ApplicationManager.getApplication().runWriteAction {
                val end = editor.document.textLength
                // The last line starts at the length minus the text after the final newline; a
                // trailing "my_va", for example, starts 5 characters before the end.
                editor.document.replaceString(end - editor.document.text.substringAfterLast('\n').length, end, text)
            }
            editor.caretModel.moveToOffset(editor.document.textLength)
            CodeCompletionHandlerBase().invokeCompletion(fixture.project, editor).map { it as LookupElementBuilder }
        }

        val names = completeAfter("my_va")
        // Exactly one suggestion, the kernel's variable.
        assertEquals(listOf("my_variable"), names.map { it.lookupString })
        assertEquals("kernel", names.single().typeText)
        // After "os.pa", the suggestion is "path", not "os.path".
        assertTrue(completeAfter("os.pa").any { it.lookupString == "path" })
    }
}
