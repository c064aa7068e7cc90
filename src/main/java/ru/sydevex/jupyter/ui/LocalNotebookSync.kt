package ru.sydevex.jupyter.ui

import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import ru.sydevex.jupyter.ipynb.AtomicNotebookSaver
import ru.sydevex.jupyter.ipynb.IpynbJson
import ru.sydevex.jupyter.ipynb.NotebookDocumentBinding
import ru.sydevex.jupyter.ipynb.VirtualDocument
import ru.sydevex.jupyter.kernel.KernelManager
import ru.sydevex.jupyter.remote.RemoteKernelManager
import java.util.concurrent.ConcurrentHashMap

/**
 * Reconciles the open notebook light-file bindings of a local `.ipynb` with the
 * file's content after it changed on disk.
 *
 *  - If disk matches the recorded baseline, or the IDE's image equals the disk
 *    bytes, nothing is reloaded.
 *  - If the IDE holds no unsaved or refused changes, the bindings are reloaded
 *    from disk, unless a cell of this notebook is still running.
 *  - Otherwise the user chooses a side in [NotebookConflictDialog].
 */
@Service(Service.Level.PROJECT)
class LocalNotebookSync(private val project: Project) {

    /** Files whose conflict dialog is currently shown. */
    private val asking: MutableSet<VirtualFile> = ConcurrentHashMap.newKeySet()

    /** Files whose resolution is deferred until the IDE becomes idle. */
    private val waitingForIdle: MutableSet<VirtualFile> = ConcurrentHashMap.newKeySet()

    /** Conflicts the user postponed, keyed by the digest of the disk state they were
     *  postponed at, so we don't re-ask until the file changes again — or until they
     *  ask from the notification's "Resolve…" action, which clears the entry first. */
    private val postponed = ConcurrentHashMap<VirtualFile, String>()

    /** Schedules a reconciliation of [file] with its open notebook bindings. */
    fun check(file: VirtualFile) {
        // Only files on the local file system are reconciled. Files from any other VFS are
        // ignored.
        if (!file.isInLocalFileSystem) return
        // Runs on the EDT once no modal dialog is showing. It is dropped if the project is
        // disposed first.
        ApplicationManager.getApplication().invokeLater(
            { resolve(file) },
            ModalityState.nonModal(),
            project.disposed,
        )
    }

    private fun resolve(file: VirtualFile) {
        // The conflict dialog is modal and pumps events, so a queued `check` can land here while
        // it is open. `asking` keeps that from opening a second dialog for the same file.
        if (!file.isValid || file in asking) return
        val lights = notebookLightFiles(file)
        if (lights.isEmpty()) return // no open notebook bindings → nothing to maintain
        // If the file cannot be read, nothing is done.
        val disk = runCatching { file.contentsToByteArray() }.getOrNull() ?: return

        // Disk is exactly what the IDE last recorded as its baseline.
        if (AtomicNotebookSaver.isBaseline(file, disk)) return
        // Prefer a binding that carries unsaved in-IDE edits.
        val changed = lights.firstOrNull { isUnsaved(it) } ?: lights.first()
        // The IDE's in-memory .ipynb image. Identical bytes ⇒ nothing to compare —
        // refresh the external-change baseline.
        val ide = ideBytes(changed) ?: return // underivable image
        // Recording identical bytes as the baseline makes the next check for this disk state
        // return at the baseline test, before any image is derived.
        if (ide.contentEquals(disk)) {
            AtomicNotebookSaver.recordBaseline(file, disk)
            return
        }

        // A refused save counts as pending IDE changes even when every bound document is saved.
        val ideHasChanges = AtomicNotebookSaver.isSaveRefused(file) || lights.any { isUnsaved(it) }
        if (!ideHasChanges) {
            // Disk changed under us and the IDE has nothing in flight: reload.
            if (!isRunningCell(file)) reload(file, lights)
            // A reload skipped because a cell is running is not retried here. It waits for the
            // next `check`.
            return
        }

        val diskVersion = AtomicNotebookSaver.digestOf(disk)
        // The same disk digest the user postponed stays quiet. Any further change to the file
        // yields a new digest and asks again.
        if (postponed[file] == diskVersion) return
        // Ask only after 10 s of idleness; otherwise defer until the IDE is idle.
        if (WhenIdle.idleMs() < WhenIdle.IDLE_MS) {
            // `add` returns false when a deferral is already queued, so at most one idle callback
            // is pending per file. The callback re-runs every test from the start.
            if (waitingForIdle.add(file)) {
                WhenIdle.run(project) { waitingForIdle.remove(file); resolve(file) }
            }
            return
        }

        // Set before the dialog and cleared in `finally`, so an exception from the dialog cannot
        // block the file from being asked again.
        asking.add(file)
        try {
            when (val choice = NotebookConflictDialog.ask(
                project, file, NotebookConflictDialog.Source.DISK, ide, disk,
            )) {
                NotebookConflictDialog.Choice.LoadExternal -> {
                    // Any decision other than Postpone discards an earlier postponement.
                    postponed.remove(file)
                    reload(file, lights)
                }
                NotebookConflictDialog.Choice.KeepIde -> {
                    postponed.remove(file)
                    keepIde(file, changed, disk)
                }
                is NotebookConflictDialog.Choice.KeepMerged -> {
                    postponed.remove(file)
                    keepMerged(file, lights, disk, choice.bytes)
                }
                NotebookConflictDialog.Choice.Postpone -> {
                    // Keyed by the current disk digest, so only this exact disk state is
                    // suppressed.
                    postponed[file] = diskVersion
                    notifyPostponed(file)
                }
            }
        } finally {
            asking.remove(file)
        }
    }

    /** Tells the user the IDE's changes are on hold and offers a way back to the
     *  conflict dialog. */
    private fun notifyPostponed(file: VirtualFile) {
        NotificationGroupManager.getInstance().getNotificationGroup("OpenIDE Jupyter")
            .createNotification(
                "Notebook changed on disk",
                "${file.name} changed on disk; the IDE's changes are not saved to it until you decide.",
                NotificationType.WARNING,
            )
            .addAction(NotificationAction.createSimpleExpiring("Resolve…") {
                // Clear the postponed marker so the conflict is asked again.
                postponed.remove(file)
                // Goes through `check`, so the conflict is re-evaluated against whatever is on
                // disk by then.
                check(file)
            })
            .notify(project)
    }

    /** Open notebook light-file bindings of [file] (each editor copy has its own). */
    private fun notebookLightFiles(file: VirtualFile): List<LightVirtualFile> =
        FileEditorManager.getInstance(project).getAllEditors(file)
            .asSequence()
            .mapNotNull { (it as? TextEditor)?.editor?.document }
            .mapNotNull { FileDocumentManager.getInstance().getFile(it) as? LightVirtualFile }
            .filter { it.getUserData(NotebookDocumentBinding.ORIGINAL_FILE_KEY) == file }
            .distinct()
            .toList()

    private fun documentOf(light: LightVirtualFile): Document? =
        FileDocumentManager.getInstance().getDocument(light)

    private fun isUnsaved(light: LightVirtualFile): Boolean =
        documentOf(light)?.let { FileDocumentManager.getInstance().isDocumentUnsaved(it) } ?: false

    private fun ideBytes(light: LightVirtualFile): ByteArray? {
        val document = documentOf(light) ?: return null
        // The original notebook is read and the image is derived while holding the light file's
        // monitor. A derive failure is logged and yields null, which leaves both sides untouched.
        synchronized(light) {
            val original = light.getUserData(NotebookDocumentBinding.ORIGINAL_NOTEBOOK_KEY)
                ?: return null
            return runCatching {
                IpynbJson.write(VirtualDocument.derive(document.text, original))
            }.onFailure { LOG.warn("ipynb derive failed for ${light.name}", it) }.getOrNull()
        }
    }

    /** True when a cell in that notebook is currently executing (a Local session
     *  being busy, or a Remote connection executing). */
    private fun isRunningCell(file: VirtualFile): Boolean {
        val session = KernelManager.getInstance(project).get(file)
        if (session?.isBusy == true) return true
        return RemoteKernelManager.getInstance(project).get(file.url)?.isExecuting == true
    }

    private fun reload(file: VirtualFile, lights: List<LightVirtualFile>) {
        for (light in lights) documentOf(light)?.let {
            FileDocumentManager.getInstance().reloadFromDisk(it)
        }
        // Reopen the file's editor tabs so they pick up the reloaded content.
        val fem = FileEditorManager.getInstance(project)
        // Read before `closeFile`, because closing the file removes it from `selectedFiles`.
        val wasSelected = file in fem.selectedFiles
        if (fem.isFileOpen(file)) {
            fem.closeFile(file)
            fem.openFile(file, wasSelected)
        }
    }

    /**
     * Dialog choice: write the merged notebook to disk, then reload the open
     * bindings to match. When `persistBytes` does not report success, the
     * bindings are not reloaded so the IDE's edits are kept.
     */
    private fun keepMerged(
        file: VirtualFile,
        lights: List<LightVirtualFile>,
        disk: ByteArray,
        merged: ByteArray,
    ) {
        // The disk state the user resolved against becomes the baseline before the merged bytes
        // are written.
        AtomicNotebookSaver.recordBaseline(file, disk)
        if (AtomicNotebookSaver.persistBytes(file, merged)) reload(file, lights)
    }

    /**
     * Dialog choice: keep the in-memory IDE notebook, routed through the
     * document save listener.
     */
    private fun keepIde(file: VirtualFile, light: LightVirtualFile, disk: ByteArray) {
        val document = documentOf(light) ?: return
        // The baseline is recorded before the save listener runs, mirroring `keepMerged`.
        AtomicNotebookSaver.recordBaseline(file, disk)
        IpynbDocumentSaveListener().beforeDocumentSaving(document)
    }

    companion object {
        fun getInstance(project: Project): LocalNotebookSync = project.service()
    }
}
