package ru.sydevex.jupyter.security

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import ru.sydevex.jupyter.ipynb.Cell
import ru.sydevex.jupyter.ipynb.IpynbJson
import ru.sydevex.jupyter.ipynb.Notebook
import ru.sydevex.jupyter.ipynb.NotebookDocumentBinding
import ru.sydevex.jupyter.ipynb.Output
import ru.sydevex.jupyter.platform.NotebookCellRefresher
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/**
 * Tracks which notebook outputs are trusted, keyed by the url of the original notebook file.
 *
 * Outputs are considered trusted when:
 * - the notebook's digest is stored in [NotebookTrustStore]
 * - they were produced locally during this session
 * - the user explicitly trusts the whole notebook
 */
@Service(Service.Level.PROJECT)
class NotebookTrustManager(private val project: Project) {

    /** original file url -> outputs are globally trusted (digest trust) */
    private val digestTrusted = ConcurrentHashMap<String, Boolean>()

    /** original file url -> signatures of individually trusted outputs (append-only within session) */
    private val sessionTrustedOutputs = ConcurrentHashMap<String, MutableSet<String>>()

    /**
     * A URL that was never evaluated counts as untrusted.
     */
    fun isDigestTrusted(fileUrl: String): Boolean = digestTrusted[fileUrl] ?: false

    /**
     * Digest trust covers every output. Otherwise the output's content signature must be in the
     * session set, so equal outputs match wherever they sit.
     */
    fun isOutputTrusted(fileUrl: String, output: Output): Boolean =
        isDigestTrusted(fileUrl) || sessionTrustedOutputs[fileUrl]?.contains(outputSignature(output)) == true

    /**
     * Marks the file untrusted, then checks the stored digest on a pooled thread;
     * if it is trusted, marks the file trusted and refreshes the editor's cells.
     */
    fun evaluateOnOpen(originalFile: VirtualFile, notebook: Notebook, editor: Editor) {
        val url = originalFile.url
        // Reset before the async check so an earlier true cannot show outputs while the stored
        // digest is still being checked.
        digestTrusted[url] = false

        ApplicationManager.getApplication().executeOnPooledThread {
            // Any failure, such as the store or secret not loading, counts as untrusted.
            val trusted = runCatching {
                val store = NotebookTrustStore.getInstance()
                store.isTrusted(store.digest(IpynbJson.write(notebook)))
            }.getOrDefault(false)
            if (!trusted) return@executeOnPooledThread

            digestTrusted[url] = true
            // The refresh runs on the UI thread, and the editor may have closed in the meantime.
            ApplicationManager.getApplication().invokeLater {
                if (!editor.isDisposed) NotebookCellRefresher.refreshAll(editor)
            }
        }
    }

    /**
     * Adds the locally produced outputs to the session's trusted set.
     *
     * - If every output in the notebook is part of that set,
     *   the whole notebook is trusted: persist the digest so future opens render immediately.
     *   Returns true if the file was not digest-trusted before (so callers know to refresh inlays).
     * - Otherwise returns false.
     */
    fun trustLocalOutputs(
        originalFile: VirtualFile,
        notebook: Notebook,
        locallyProducedOutputs: List<Output>,
    ): Boolean {
        val url = originalFile.url
        // The concurrent key set lets adds and lookups run from different threads.
        val set = sessionTrustedOutputs.getOrPut(url) { ConcurrentHashMap.newKeySet() }
        locallyProducedOutputs.forEach { set.add(outputSignature(it)) }

        val allOutputs = notebook.cells.filterIsInstance<Cell.Code>().flatMap { it.outputs }
        // A notebook with no code outputs never counts as all-local, so its digest is never stored
        // here.
        val allLocal = allOutputs.isNotEmpty() && allOutputs.all { set.contains(outputSignature(it)) }

        return if (allLocal) {
            val store = NotebookTrustStore.getInstance()
            store.addTrusted(store.digest(IpynbJson.write(notebook)))
            // put returns the previous value, so this is true only when the entry was absent or
            // false.
            digestTrusted.put(url, true) != true
        } else {
            false
        }
    }

    /**
     * Explicitly trust ALL outputs of the notebook (both loaded from disk and locally produced).
     * Returns true if the trust state changed (so callers know to refresh inlays).
     */
    fun trustWholeNotebook(originalFile: VirtualFile, notebook: Notebook): Boolean {
        val url = originalFile.url
        val store = NotebookTrustStore.getInstance()
        // The digest covers the current content, so any later edit makes it stop matching on the
        // next open.
        store.addTrusted(store.digest(IpynbJson.write(notebook)))

        // Reopening resets digest trust to false, and these signatures keep the outputs trusted
        // for the rest of the session.
        val sessionSet = sessionTrustedOutputs.getOrPut(url) { ConcurrentHashMap.newKeySet() }
        notebook.cells
            .filterIsInstance<Cell.Code>()
            .flatMap { it.outputs }
            .forEach { sessionSet.add(outputSignature(it)) }

        return digestTrusted.put(url, true) != true
    }

    companion object {
        fun getInstance(project: Project): NotebookTrustManager = project.service()

        fun isEditorTrusted(editor: Editor): Boolean {
            val url = editorNotebookUrl(editor) ?: return false
            val project = editor.project ?: return false
            return getInstance(project).isDigestTrusted(url)
        }

        /** Per-output trust predicate scoped to a single open notebook file. */
        fun outputTrustPredicate(project: Project, file: VirtualFile): (Output) -> Boolean {
            // Only a LightVirtualFile bound to an original file can be resolved. Anything else
            // gets a predicate that rejects every output.
            val light = file as? LightVirtualFile ?: return { false }
            val url = resolveOriginalFile(light)?.url ?: return { false }
            val manager = getInstance(project)
            // Digest trust is read once here, so a predicate built after trust is granted always
            // accepts.
            if (manager.isDigestTrusted(url)) return { true }
            return { output -> manager.isOutputTrusted(url, output) }
        }

        fun resolveOriginalFile(light: LightVirtualFile): VirtualFile? =
            light.getUserData(NotebookDocumentBinding.ORIGINAL_FILE_KEY)

        private fun editorNotebookUrl(editor: Editor): String? {
            val light = FileDocumentManager.getInstance().getFile(editor.document) as? LightVirtualFile
                ?: return null
            return resolveOriginalFile(light)?.url
        }

        fun outputSignature(output: Output): String {
            // Equal canonical JSON gives an equal signature. The 32 SHA-256 bytes become 64 hex
            // characters.
            val bytes = MessageDigest.getInstance("SHA-256").digest(IpynbJson.canonicalOutputJson(output).toByteArray(Charsets.UTF_8))
            return bytes.joinToString(separator = "") { b -> "%02x".format(b) }
        }
    }
}
