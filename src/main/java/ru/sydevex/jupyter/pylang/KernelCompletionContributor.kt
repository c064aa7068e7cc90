/*
 * Adds completion items that come from the notebook's running kernel instead of from static
 * analysis. The editor's virtual file must carry the original notebook file under a user-data key,
 * and that file is used to look up the kernel session. The whole editor text and the caret offset
 * go to the kernel in a blocking complete request. The reply is parsed into match strings by
 * CompleteMessages and KernelCompletionLookups, and each match becomes one lookup item.
 */
package ru.sydevex.jupyter.pylang

import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.icons.AllIcons
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressManager

import kotlinx.serialization.json.JsonObject

import ru.sydevex.jupyter.ipynb.NotebookDocumentBinding
import ru.sydevex.jupyter.kernel.CompleteMessages
import ru.sydevex.jupyter.kernel.KernelManager
import ru.sydevex.jupyter.kernel.NotebookKernelSession

/**
 * Autocomplete via the Jupyter kernel's complete request for the notebook
 * backing the current editor.
 */
class KernelCompletionContributor : CompletionContributor() {
    private companion object {
        /**
         * Upper bound in milliseconds on how long completion waits for the kernel's reply.
         */
        const val COMPLETE_TIMEOUT_MS = 1500
    }

    override fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {
        val editor = parameters.editor
        val project = editor.project ?: return
        val vf = editor.virtualFile ?: return
        val original = vf.getUserData(NotebookDocumentBinding.ORIGINAL_FILE_KEY) ?: return
        // With no session, or a session that is no longer alive, the kernel contributes no items.
        val session: NotebookKernelSession = KernelManager.getInstance(project).get(original)?.takeIf { it.isAlive } ?: return
        // Skip completion while the kernel is executing.
        if (session.isBusy) return
        val reply: JsonObject = try {
            // The lambda calls checkCanceled() so that cancelling the completion can end the wait
            // early by throwing ProcessCanceledException.
            session.client.complete(editor.document.text, parameters.offset, timeoutMs = COMPLETE_TIMEOUT_MS) {
                ProgressManager.checkCanceled()
            }
        } catch (e: ProcessCanceledException) {
            throw e  // cancellation must propagate
        } catch (_: Exception) { null } ?: return
        val completeResult = CompleteMessages.parse(reply)
        for (match in KernelCompletionLookups.build(completeResult)) {
            // Each match is inserted as plain text with a variable icon and a grayed "kernel" type
            // label.
            result.addElement(
                LookupElementBuilder.create(match)
                    .withIcon(AllIcons.Nodes.Variable)
                    .withTypeText("kernel", true),
            )
        }
    }
}
