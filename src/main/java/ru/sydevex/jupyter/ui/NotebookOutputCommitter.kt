package ru.sydevex.jupyter.ui

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import com.intellij.util.concurrency.ThreadingAssertions

import ru.sydevex.jupyter.ipynb.AtomicNotebookSaver
import ru.sydevex.jupyter.ipynb.Notebook
import ru.sydevex.jupyter.ipynb.NotebookDocumentBinding

/**
 * The UI-thread commit path for notebook outputs.
 *
 * Enforces, as one ordered sequence on the EDT:
 *  1. re-snapshot guard ([isCurrentBaseline]) — a concurrent normalization
 *     that advanced the baseline supersedes this commit;
 *  2. refresh the editor FIRST and unconditionally — a read
 *     error like "Document can be only fetched inside read-action" is CAUGHT
 *     and LOGGED here so it NEVER blocks the persist;
 *  3. THEN persist via [AtomicNotebookSaver] iff (1) passed — the write to
 *     the real ipynb VFS file happens here, on the EDT, after the guard.
 */
object NotebookOutputCommitter {
    private val LOG = Logger.getInstance(NotebookOutputCommitter::class.java)

    /**
     * Commit [bytes] for [file] if [committed] is still the current baseline
     * stored on [lightFile]. [editor] is the editor to refresh first; when it is
     * null or disposed the refresh is skipped and the persist still proceeds.
     *
     * @param refresh the refresh action to run first, inside a
     *                swallow-and-log boundary.
     * @return true iff the output was persisted.
     */
    fun commit(
        lightFile: LightVirtualFile,
        file: VirtualFile,
        committed: Notebook,
        bytes: ByteArray,
        editor: Editor?,
        refresh: () -> Unit = {}
    ): Boolean {
        // The whole refresh→guard→persist sequence runs on the EDT.
        ThreadingAssertions.assertEventDispatchThread()
        // An identity check under the lightFile lock, so a baseline replaced by an equal but new
        // Notebook still counts as superseded. It runs once, before refresh, so a change during
        // refresh is not seen.
        val current = synchronized(lightFile) { isCurrentBaseline(lightFile, committed) }
        // The guard result is fixed before commitSequence runs, so the order is guard, then
        // refresh, then persist.
        return commitSequence(
            isCurrent = current,
            refresh = {
                // Refresh FIRST and swallow — a "Document can be only
                // fetched inside read-action" (or any) exception here is logged
                // and must NOT block persistence below.
                if (editor != null && !editor.isDisposed) {
                    // Runs only for a live editor. Any Throwable from refresh is logged and
                    // dropped, and persist runs whether or not refresh succeeded.
                    try {
                        refresh.invoke()
                    } catch (e: Throwable) {
                        LOG.warn("notebook editor refresh failed; continuing", e)
                    }
                }
            },
            persist = { AtomicNotebookSaver.persistBytes(file, bytes) },
            onSuperseded = {
                LOG.debug("notebook commit superseded (baseline advanced) — dropping stale write to ${file.path}")
            }
        )
    }

    /**
     * Testable commit sequence: refresh first, then persist iff the guard
     * passed. Returns true iff persisted.
     */
    internal fun commitSequence(
        isCurrent: Boolean,
        refresh: () -> Unit,
        persist: () -> Boolean,
        onSuperseded: () -> Unit = {}
    ): Boolean {
        // Refresh unconditionally and FIRST; the caller's refresh lambda MUST
        // swallow its own failures (see [commit]) so persist below always runs.
        refresh()
        // Superseded: refresh has already run, but nothing is written and false is returned.
        if (!isCurrent) {
            onSuperseded()
            return false
        }
        // True only if persistBytes reports success; its result is returned unchanged.
        return persist()
    }

    /** Re-snapshot guard: the baseline stored on [lightFile] is still [committed]. */
    fun isCurrentBaseline(lightFile: LightVirtualFile, committed: Notebook): Boolean =
        lightFile.getUserData(NotebookDocumentBinding.ORIGINAL_NOTEBOOK_KEY) === committed
}
