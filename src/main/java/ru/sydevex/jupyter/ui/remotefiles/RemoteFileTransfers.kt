package ru.sydevex.jupyter.ui.remotefiles

import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.ex.FileEditorProviderManager
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.fileTypes.UnknownFileType
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import com.intellij.ui.EditorNotifications
import com.intellij.util.concurrency.AppExecutorUtil
import ru.sydevex.jupyter.ipynb.NotebookDocumentBinding
import ru.sydevex.jupyter.kernel.KernelManager
import ru.sydevex.jupyter.remote.ContentsData
import ru.sydevex.jupyter.remote.ContentsModel
import ru.sydevex.jupyter.remote.JupyterContentsClient
import ru.sydevex.jupyter.remote.RemoteConflictException
import ru.sydevex.jupyter.remote.RemoteJupyterVirtualFile
import ru.sydevex.jupyter.remote.RemoteKernelManager
import ru.sydevex.jupyter.remote.RemoteUploader
import ru.sydevex.jupyter.remote.UploadState
import ru.sydevex.jupyter.remote.serverCopyChanged
import ru.sydevex.jupyter.remote.uploadChecked
import ru.sydevex.jupyter.settings.JupyterServersSettings
import ru.sydevex.jupyter.settings.RemoteFilesSettings
import ru.sydevex.jupyter.ui.NotebookConflictDialog
import ru.sydevex.jupyter.ui.RemoteConnect
import ru.sydevex.jupyter.ui.WhenIdle
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/** The Jupyter API path of a remote file, or an error when it is not there yet. */
@Throws(IOException::class)
internal fun serverPathOf(file: RemoteJupyterVirtualFile): String =
    file.serverPath ?: throw IOException("${file.name} is not on the server yet")

/**
 * Project-wide transfer engine for remote files: opening with the large-file guard,
 * save-triggered and explicit uploads, server polling and conflict handling.
 */
@Service(Service.Level.PROJECT)
class RemoteFileTransfers(private val project: Project) : Disposable {

    /**
     * The uploader sends through uploadChecked on the file's server client, queues tasks per
     * server through RemoteServerOps, and reports state through stateChanged.
     */
    private val uploader = RemoteUploader(
        { file, bytes, force ->
            val client = RemoteServerFiles.getInstance(project).client(file.serverId)
            uploadChecked(client, file, bytes, force)
        },
        { file, task ->
            RemoteServerOps.getInstance(project).submit(file.serverId, task)
        },
        { RemoteServerFiles.describe(it) },
        ::stateChanged,
    )
    /**
     * At most one failure notification per file. It is expired when replaced, on Clean, on
     * dismiss, or on forget.
     */
    private val failureNotifications = ConcurrentHashMap<RemoteJupyterVirtualFile, Notification>()
    /**
     * Read and written only in the synchronized ensurePolling and stopPolling.
     */
    private var poller: ScheduledFuture<*>? = null
    private val uploadWaiting = ConcurrentHashMap.newKeySet<RemoteJupyterVirtualFile>()
    /**
     * Lets only one untargeted sync sweep run at a time.
     */
    private val activationSyncRunning = AtomicBoolean(false)
    /**
     * Files with a conflict dialog pending or open. They are removed on every exit path of
     * readAndResolveConflict.
     */
    private val conflictAsking = ConcurrentHashMap.newKeySet<RemoteJupyterVirtualFile>()
    /** Last upload state we reflected in the UI, to alert on transitions only. */
    private val notifiedState = ConcurrentHashMap<RemoteJupyterVirtualFile, UploadState>()
    /** ---- opening ---- */

    /** Download if needed, then open in the editor. */
    fun open(file: RemoteJupyterVirtualFile) {
        // An already open file is only focused: no size check and no re-download.
        if (FileEditorManager.getInstance(project).isFileOpen(file)) {
            FileEditorManager.getInstance(project).openFile(file, true)
            return
        }
        val limitMb = RemoteFilesSettings.getInstance(project).maxOpenSizeMb
        // A file without a model counts as size 0 and passes the size guard.
        val size = file.model?.size ?: 0L
        // Int times Long is computed in Long, so a limit of 50 compares against 52,428,800 bytes
        // without overflow.
        if (size > limitMb * MB) {
            notify(
                "${file.name} is ${mb(size)} MB — larger than the $limitMb MB limit " +
                    "for files opened from a server (Settings → Languages & Frameworks → Jupyter → " +
                    "Jupyter General → Remote Server Files).",
                NotificationType.WARNING,
            )
            return
        }
        // Local content not yet on the server: open it as it is instead of downloading over it.
        if (file.cachedContent != null &&
            file.uploadState != UploadState.Clean
        ) {
            openEditor(file)
            return
        }
        // Checked after the local-content branch, so local content opens even while serverPath is
        // null.
        if (file.serverPath == null) {
            notify("${file.name} is still being copied on the server — open it in a moment.", NotificationType.INFORMATION)
            return
        }
        val stampBefore = file.modificationStamp
        ProgressManager.getInstance().run(object : Task.Backgroundable(project, "Downloading ${file.name}", true) {
            override fun run(indicator: ProgressIndicator) {
                val data = try {
                    RemoteServerFiles.getInstance(project).client(file.serverId).read(serverPathOf(file))
                } catch (e: Exception) {
                    notify("Could not download ${file.name}: ${RemoteServerFiles.describe(e)}",
                        NotificationType.ERROR)
                    return
                }
                // An unknown file type opens nothing in the IDE: text gets a plain-text editor.
                val type = FileTypeManager.getInstance().getFileTypeByFileName(file.name)
                // The override is set only for unknown types whose bytes look like UTF-8 text.
                // Otherwise null clears any earlier override.
                val override = if (type is UnknownFileType &&
                    JupyterContentsClient.looksLikeUtf8Text(data.bytes)
                ) PlainTextFileType.INSTANCE else null
                ApplicationManager.getApplication().invokeLater {
                    if (project.isDisposed) return@invokeLater
                    // Install the download only if the file is untouched since it started.
                    val untouched = file.modificationStamp == stampBefore &&
                        file.uploadState == UploadState.Clean &&
                        !FileEditorManager.getInstance(project).isFileOpen(file)
                    // A download that lost the race is discarded, but the editor still opens on
                    // whatever content the file already has.
                    if (untouched) {
                        file.setDownloaded(data.bytes, data.model)
                        stateChanged(file)
                        file.fileTypeOverride = override
                        // A document created before the download would keep the old text, so it is
                        // reloaded from the new bytes.
                        FileDocumentManager.getInstance().getCachedDocument(file)
                            ?.let { FileDocumentManager.getInstance().reloadFromDisk(it) }
                    }
                    openEditor(file)
                }
            }
        })
    }

    private fun openEditor(file: RemoteJupyterVirtualFile) {
        // With no editor provider, the file is not bound to a kernel and does not start polling.
        if (FileEditorProviderManager.getInstance().getProviderList(project, file).isEmpty()) {
            notify("${file.name} can't be opened in the IDE (no editor for this file type).",
                NotificationType.WARNING)
            return
        }
        FileEditorManager.getInstance(project).openFile(file, true)
        bindToServerKernel(file)
        ensurePolling()
    }

    /**
     * While remote files stay open, sync them with the server every [POLL_SECONDS]
     * seconds through [syncOpenFiles]. Stops itself when the last remote file closes.
     */
    @Synchronized
    private fun ensurePolling() {
        if (poller != null) return
        // The first tick runs POLL_SECONDS after the start. Each tick does its work on the EDT in
        // a non-modal state and is dropped once the project is disposed.
        poller = AppExecutorUtil.getAppScheduledExecutorService().scheduleWithFixedDelay({
            ApplicationManager.getApplication().invokeLater({
                val anyOpen = FileEditorManager.getInstance(project).openFiles
                    .any { it is RemoteJupyterVirtualFile }
                // The last remote file closing stops the poller from inside its own tick. The next
                // openEditor starts it again.
                if (!anyOpen) stopPolling() else syncOpenFiles()
            }, ModalityState.nonModal(), project.disposed)
        }, POLL_SECONDS, POLL_SECONDS, TimeUnit.SECONDS)
    }

    @Synchronized
    private fun stopPolling() {
        // cancel(false) does not interrupt a tick that is already running. A tick only posts to
        // the EDT anyway.
        poller?.cancel(false)
        poller = null
    }

    override fun dispose() = stopPolling()

    /**
     * Connect a notebook opened from a server to a kernel on that server, when the
     * settings ask for it and no server kernel is connected yet.
     */
    private fun bindToServerKernel(file: RemoteJupyterVirtualFile) {
        if (!isNotebook(file) || !file.onServer) return
        if (RemoteFilesSettings.getInstance(project).notebookKernel !=
            RemoteFilesSettings.NotebookKernel.SERVER_KERNEL
        ) return
        // A kernel already connected for this URL is kept.
        if (RemoteKernelManager.getInstance(project).get(file.url) != null) return
        RemoteConnect.connectNotebookToItsServer(project, file)
    }

    /** ---- write path ---- */

    fun onWritten(file: RemoteJupyterVirtualFile) {
        if (!file.isValid) return
        // Still in conflict: re-render so the pending choice stays visible.
        if (file.uploadState is UploadState.Conflict) {
            stateChanged(file)
            return
        }
        // The server copy changed since it was read: turn the save into a conflict
        // before our bytes go out.
        if (file.changedOnServer) {
            file.uploadState = UploadState.Conflict(CHANGED_ON_SERVER)
            stateChanged(file)
            return
        }
        when (RemoteFilesSettings.getInstance(project).saveMode) {
            RemoteFilesSettings.SaveMode.UPLOAD_ON_SAVE -> {
                uploader.markPending(file)
                uploadWhenIdle(file)
            }
            RemoteFilesSettings.SaveMode.EXPLICIT -> uploader.markPending(file)
        }
    }

    /** An upload was requested but is waiting until the project is idle. */
    fun isUploadWaiting(file: RemoteJupyterVirtualFile): Boolean = file in uploadWaiting

    private fun uploadWhenIdle(file: RemoteJupyterVirtualFile) {
        // add returns false when an idle upload for this file is already queued, so repeated saves
        // produce one upload.
        if (!uploadWaiting.add(file)) return
        WhenIdle.run(project) {
            // Removed before the checks so a later save can queue a fresh idle upload.
            uploadWaiting.remove(file)
            // The settings are re-read because the mode may have changed while waiting. The state
            // must still be Pending, since a conflict or another upload may have moved it.
            val stillAuto = RemoteFilesSettings.getInstance(project).saveMode ==
                RemoteFilesSettings.SaveMode.UPLOAD_ON_SAVE
            if (file.isValid && stillAuto && file.uploadState == UploadState.Pending) {
                uploader.upload(file)
            }
        }
    }

    /**
     * Upload the files still waiting for idle right away, under a modal progress.
     * Returns one message per file that failed.
     */
    fun flushWaitingUploads(): List<String> {
        // Saving first moves pending edits into cachedContent. Those saves may also add files to
        // uploadWaiting through onWritten before the set is read.
        FileDocumentManager.getInstance().saveAllDocuments()
        val files = uploadWaiting.filter {
            it.isValid && it.uploadState == UploadState.Pending && it.cachedContent != null
        }
        // Clearing the set does not cancel the WhenIdle callbacks already scheduled. They run
        // later but skip files that are no longer Pending.
        uploadWaiting.clear()
        if (files.isEmpty()) return emptyList()
        // Runs under a modal, cancellable progress and blocks the caller until every file is
        // tried.
        return ProgressManager.getInstance().runProcessWithProgressSynchronously<List<String>, RuntimeException>(
            {
                // Each success maps to null, so an empty result means every file uploaded.
                files.mapNotNull { file ->
                    val bytes = file.cachedContent ?: return@mapNotNull null
                    try {
                        val model = RemoteServerFiles.getInstance(project)
                            .client(file.serverId)
                            .let { uploadChecked(it, file, bytes, false) }
                        file.model = model
                        file.baseline = model
                        file.changedOnServer = false
                        // Identity check: if a save replaced cachedContent while this upload ran,
                        // the file stays Pending so the newer bytes still go out later.
                        if (file.cachedContent === bytes) file.uploadState = UploadState.Clean
                        null
                    } catch (e: RemoteConflictException) {
                        "${file.name}: changed on the server"
                    } catch (e: Exception) {
                        "${file.name}: ${RemoteServerFiles.describe(e)}"
                    }
                }
            },
            "Uploading to Jupyter Servers",
            true,
            project,
        )
    }

    /** ---- explicit upload ---- */

    fun upload(file: RemoteJupyterVirtualFile) {
        if (!file.isValid) return
        val stampBefore = file.modificationStamp
        // Save the file's documents first so the bytes we upload are what's on screen.
        FileDocumentManager.getInstance().getCachedDocument(file)?.let { remote ->
            FileDocumentManager.getInstance().saveDocument(remote)
        }
        FileEditorManager.getInstance(project)
            .getAllEditors(file)
            .mapNotNull { (it as? TextEditor)?.editor?.document }
            .forEach { FileDocumentManager.getInstance().saveDocument(it) }
        // With UPLOAD_ON_SAVE, the save above already queued this upload through onWritten.
        val queuedBySave = file.modificationStamp != stampBefore &&
            RemoteFilesSettings.getInstance(project).saveMode ==
            RemoteFilesSettings.SaveMode.UPLOAD_ON_SAVE
        if (!queuedBySave) uploader.upload(file)
    }

    /** ---- activation sync ---- */

    /**
     * Check open remote files against the server in the background: all of them when
     * [under] is null, otherwise those on its server below its path.
     */
    fun syncOpenFiles(under: RemoteJupyterVirtualFile? = null) {
        val files = FileEditorManager.getInstance(project).openFiles
            .filterIsInstance<RemoteJupyterVirtualFile>()
            .filter {
                // A root (empty remotePath) matches every file on the server. Otherwise the "/"
                // suffix keeps "data" from matching "data2/x.csv", and it excludes "data" itself
                // while matching "data/x.csv".
                under == null ||
                    (it.serverId == under.serverId &&
                        (under.remotePath.isEmpty() || it.remotePath.startsWith("${under.remotePath}/")))
            }
        if (files.isEmpty()) return
        // Only one untargeted sweep runs at a time; targeted syncs always run.
        if (under == null && !activationSyncRunning.compareAndSet(false, true)) return
        ApplicationManager.getApplication().executeOnPooledThread {
            try {
                for (file in files) {
                    // Stamp, upload state and upload generation are taken before the stat. If any
                    // of them differs on the EDT, the stat result is stale and is dropped.
                    val stampBefore = file.modificationStamp
                    val stateBefore = file.uploadState
                    val uploadsBefore = file.uploadGeneration
                    val current = runCatching {
                        RemoteServerFiles.getInstance(project)
                            .client(file.serverId)
                            .stat(serverPathOf(file))
                    }.getOrNull() ?: continue
                    // Apply only if nothing happened to the file while the stat ran.
                    ApplicationManager.getApplication().invokeLater {
                        if (project.isDisposed ||
                            file.modificationStamp != stampBefore ||
                            file.uploadState != stateBefore ||
                            file.uploadGeneration != uploadsBefore
                        ) return@invokeLater
                        applyServerState(file, current)
                    }
                }
            } finally {
                // Only an untargeted sweep owns the flag. It clears once all stats are done, even
                // though their invokeLater applications may still be queued.
                if (under == null) activationSyncRunning.set(false)
            }
        }
    }

    /**
     * Apply fresh server metadata to one open file: refresh the model and writability;
     * if the server copy changed since our baseline, flag it (notebook with a running
     * cell), ask (changes in the IDE) or reload (clean). Runs on the EDT.
     */
    private fun applyServerState(file: RemoteJupyterVirtualFile, current: ContentsModel) {
        // The model and writability are refreshed on every poll, even when the content is
        // unchanged.
        file.model = current
        applyWritability(file)
        if (!serverCopyChanged(file.baseline, current)) return
        // Mid-upload the server state is ours in flight: don't treat it as a change.
        if (file.uploadState == UploadState.Uploading) return

        // Dirty means any upload state other than Clean, or an editor with unsaved changes.
        val ideDirty = file.uploadState != UploadState.Clean || hasUnsavedEditors(file)
        // Don't reload buffers a running cell works on: flag the change instead.
        if (isNotebook(file) && isRunningCell(file)) {
            file.changedOnServer = true
            EditorNotifications.getInstance(project).updateNotifications(file)
        } else if (ideDirty) {
            // Ask once per server version.
            if (versionOf(current) == null ||
                versionOf(current) != file.conflictPromptedFor
            ) askConflict(file)
        } else {
            reloadOpenFile(file)
        }
    }

    /** Ask the conflict dialog for a file once at a time, when the project is idle. */
    private fun askConflict(file: RemoteJupyterVirtualFile) {
        // add returns false while a dialog for this file is pending or open, so only one ask per
        // file runs at a time.
        if (!file.isValid || !conflictAsking.add(file)) return
        WhenIdle.run(project) { readAndResolveConflict(file) }
    }

    private fun readAndResolveConflict(file: RemoteJupyterVirtualFile) {
        // An invalid file or a null serverPath releases the asking slot right away.
        val path = file.serverPath?.takeIf { file.isValid } ?: run {
            conflictAsking.remove(file)
            return
        }
        ApplicationManager.getApplication().executeOnPooledThread {
            val server = try {
                RemoteServerFiles.getInstance(project).client(file.serverId).read(path)
            } catch (e: Exception) {
                // A failed read releases the slot without asking. The next poll that sees the
                // change asks again.
                conflictAsking.remove(file)
                return@executeOnPooledThread
            }
            ApplicationManager.getApplication().invokeLater({
                try {
                    resolveConflict(file, server)
                } finally {
                    conflictAsking.remove(file)
                }
            }, project.disposed)
        }
    }

    /** Ask once per server version which copy to keep. */
    private fun resolveConflict(file: RemoteJupyterVirtualFile, server: ContentsData) {
        if (!file.isValid) return
        val version = versionOf(server.model)
        // Checked again here because the dialog may have been answered for this version while this
        // request waited for idle.
        if (version != null && version == file.conflictPromptedFor) return
        // Don't touch a notebook while its cell runs.
        if (isNotebook(file) && isRunningCell(file)) return
        // Recorded before the dialog, and kept for every choice including Postpone. Polls during
        // or after the dialog therefore ask again only for a newer server version.
        file.conflictPromptedFor = version
        // Save pending documents first: identical content would otherwise read as a conflict.
        val docs = FileDocumentManager.getInstance()
        FileEditorManager.getInstance(project)
            .getAllEditors(file)
            .mapNotNull { (it as? TextEditor)?.editor?.document }
            .forEach { docs.saveDocument(it) }
        // Without cached IDE bytes there is nothing to compare. The version stays recorded as
        // prompted.
        val ideBytes = file.cachedContent ?: return
        // Identical bytes make the file Clean against the server's model, with no dialog.
        if (ideBytes.contentEquals(server.bytes)) {
            // Same bytes: nothing to ask about — take the server's model.
            file.setDownloaded(server.bytes, server.model)
            stateChanged(file)
            return
        }
        when (val choice = NotebookConflictDialog.ask(
            project, file, NotebookConflictDialog.Source.SERVER, ideBytes, server.bytes
        )) {
            // The dialog choice already serves as the confirmation, so none is asked again.
            NotebookConflictDialog.Choice.LoadExternal -> discardAndReload(file, confirm = false)
            NotebookConflictDialog.Choice.KeepIde -> keepIdeVersion(file, server.model)
            is NotebookConflictDialog.Choice.KeepMerged -> {
                // Store the merged content, show it, then keep it as the IDE version.
                ApplicationManager.getApplication().runWriteAction(Runnable { file.setLocalContent(choice.bytes) })
                showIdeCopy(file)
                keepIdeVersion(file, server.model)
            }
            NotebookConflictDialog.Choice.Postpone -> {
                // Not ignored: the change stays flagged and the banner comes back.
                if (file.uploadState !is UploadState.Conflict) {
                    file.changedOnServer = true
                }
                file.syncBannerDismissed = false
                EditorNotifications.getInstance(project).updateNotifications(file)
            }
        }
    }

    /** Put the IDE-side copy on screen: reopen a notebook, reload a text document. */
    private fun showIdeCopy(file: RemoteJupyterVirtualFile) {
        val fem = FileEditorManager.getInstance(project)
        if (isNotebook(file)) {
            if (fem.isFileOpen(file)) {
                // A notebook is closed and reopened so its editor is rebuilt from the new bytes.
                // Passing false keeps focus where it was.
                fem.closeFile(file)
                fem.openFile(file, false)
            }
        } else {
            FileDocumentManager.getInstance().getCachedDocument(file)
                ?.let { FileDocumentManager.getInstance().reloadFromDisk(it) }
        }
    }

    /**
     * The hash is preferred and lastModified is the fallback. The result is null when the model
     * has neither.
     */
    private fun versionOf(model: ContentsModel): String? = model.hash ?: model.lastModified

    private fun keepIdeVersion(file: RemoteJupyterVirtualFile, serverModel: ContentsModel) {
        // Moving the baseline to the server's model means serverCopyChanged no longer reports this
        // server version as a change.
        file.baseline = serverModel
        file.changedOnServer = false
        when (RemoteFilesSettings.getInstance(project).saveMode) {
            RemoteFilesSettings.SaveMode.UPLOAD_ON_SAVE -> uploader.upload(file)
            // Leave it pending: the decided version uploads on the next explicit upload.
            RemoteFilesSettings.SaveMode.EXPLICIT -> {
                // Under EXPLICIT, no upload starts here. The next explicit upload sends the
                // version that was decided.
                file.uploadState = UploadState.Pending
                stateChanged(file)
            }
        }
    }

    /** ---- read-only ---- */

    /**
     * The server's writability is authoritative: every document and editor of the
     * file follows it.
     */
    private fun applyWritability(file: RemoteJupyterVirtualFile) {
        val writable = file.isWritable
        val docs = FileDocumentManager.getInstance()
        docs.getCachedDocument(file)?.setReadOnly(!writable)
        FileEditorManager.getInstance(project).getAllEditors(file).forEach { editor ->
            (editor as? TextEditor)?.editor?.document?.let { document ->
                document.setReadOnly(!writable)
                (docs.getFile(document) as? LightVirtualFile)?.isWritable = writable
            }
        }
        EditorNotifications.getInstance(project).updateNotifications(file)
    }

    private fun hasUnsavedEditors(file: RemoteJupyterVirtualFile): Boolean {
        val docs = FileDocumentManager.getInstance()
        // "== true" makes a file with no cached document count as saved.
        return docs.getCachedDocument(file)?.let { docs.isDocumentUnsaved(it) } == true ||
            FileEditorManager.getInstance(project).getAllEditors(file).any { e ->
                val document = (e as? TextEditor)?.editor?.document
                document != null && docs.isDocumentUnsaved(document)
            }
    }

    /**
     * Refresh one file from the server. A dirty in-IDE copy is never overwritten
     * without confirmation.
     */
    fun refreshFromServer(file: RemoteJupyterVirtualFile) {
        val dirty = file.uploadState != UploadState.Clean || hasUnsavedEditors(file)
        when {
            // A dirty copy is reloaded only after confirmation.
            dirty -> discardAndReload(file) // confirms, then reloads
            // Clean and closed: drop the cached bytes so the next open reads the server.
            !FileEditorManager.getInstance(project).isFileOpen(file) -> file.forgetDownload()
            isNotebook(file) -> reloadNotebookFromServer(file) // refuses mid-run
            else -> reloadOpenFile(file)
        }
    }

    /** Release the per-file notification state of a file. */
    fun forget(file: RemoteJupyterVirtualFile) {
        failureNotifications.remove(file)?.expire()
        notifiedState.remove(file)
    }

    /** User dismissed the editor banner. */
    fun dismissSyncBanner(file: RemoteJupyterVirtualFile) {
        file.syncBannerDismissed = true
        failureNotifications.remove(file)?.expire()
        EditorNotifications.getInstance(project).updateNotifications(file)
    }

    /** Explicit request to see the banner again. */
    fun showSyncBanner(file: RemoteJupyterVirtualFile) {
        file.syncBannerDismissed = false
        EditorNotifications.getInstance(project).updateNotifications(file)
    }

    /** "Overwrite server with IDE version" from the change notification. */
    fun overwriteServer(file: RemoteJupyterVirtualFile) {
        // true forces the upload past the server-side change check.
        uploader.upload(file, true)
    }

    /** "Load from server": discard local edits, behind a confirmation when [confirm] is set. */
    fun discardAndReload(file: RemoteJupyterVirtualFile, confirm: Boolean = true) {
        // A running cell blocks the reload even when confirm is false.
        if (isRunningCell(file)) return notify(
            "${file.name} is running a cell — reload it from the server once the cell finishes.",
            NotificationType.INFORMATION
        )
        // Any answer but OK, including closing the dialog, leaves the file untouched.
        if (confirm && Messages.showOkCancelDialog(project,
                "Discard the changes to ${file.name} made in the IDE and load the server's version?",
                "Reload from Server", "Discard and Reload", Messages.getCancelButton(),
                Messages.getWarningIcon()) != Messages.OK) return
        // Drop unsaved edits from every document of the file (own + editors), then reload.
        val docs = FileDocumentManager.getInstance()
        val toForget = docs.getCachedDocument(file)?.let { listOf(it) }.orEmpty() +
            FileEditorManager.getInstance(project).getAllEditors(file)
                .mapNotNull { (it as? TextEditor)?.editor?.document }
        // Unsaved documents are reverted first. discardLocal then bypasses the untouched check in
        // reloadOpenFile.
        toForget.filter { docs.isDocumentUnsaved(it) }.forEach { docs.reloadFromDisk(it) }
        reloadOpenFile(file, discardLocal = true)
    }

    /**
     * Reload a notebook from the server. Refuses while a cell runs, and never
     * reloads over changes that are not on the server.
     */
    fun reloadNotebookFromServer(file: RemoteJupyterVirtualFile) {
        if (isRunningCell(file)) return notify(
            "${file.name} is running a cell — reload it from the server once the cell finishes.",
            NotificationType.INFORMATION
        )
        if (file.uploadState != UploadState.Clean || hasUnsavedEditors(file)) {
            return notify("${file.name} has changes not on the server — not reloading over them.",
                NotificationType.WARNING)
        }
        reloadOpenFile(file)
    }

    private fun isNotebook(file: RemoteJupyterVirtualFile): Boolean =
        file.extension.equals("ipynb", ignoreCase = true)

    private fun isRunningCell(file: RemoteJupyterVirtualFile): Boolean {
        // Busy means either a local kernel busy on this file or a remote kernel executing for its
        // URL.
        if (KernelManager.getInstance(project).get(file)?.isBusy == true) return true
        return RemoteKernelManager.getInstance(project).get(file.url)?.isExecuting == true
    }

    /**
     * Re-download a remote file into its buffers. Unless [discardLocal] is set, the
     * result is dropped when the file changed or got local edits meanwhile.
     */
    private fun reloadOpenFile(file: RemoteJupyterVirtualFile, discardLocal: Boolean = false) {
        val stampBefore = file.modificationStamp
        ApplicationManager.getApplication().executeOnPooledThread {
            val read = try {
                RemoteServerFiles.getInstance(project).client(file.serverId).read(serverPathOf(file))
            } catch (e: Exception) {
                // A confirmed reload failing must not look like the local buffers were discarded.
                if (discardLocal) notify(
                    "Could not reload ${file.name} from the server: ${RemoteServerFiles.describe(e)}",
                    NotificationType.ERROR
                )
                return@executeOnPooledThread
            }
            ApplicationManager.getApplication().invokeLater {
                if (project.isDisposed) return@invokeLater
                // Without discardLocal, any save, state change or unsaved edit since the read
                // started drops the download.
                if (!discardLocal && (file.modificationStamp != stampBefore ||
                        file.uploadState != UploadState.Clean || hasUnsavedEditors(file))
                ) return@invokeLater
                file.setDownloaded(read.bytes, read.model)
                stateChanged(file)
                // Bring open editors to the fresh content before the writability refresh.
                val docs = FileDocumentManager.getInstance()
                val doc = docs.getCachedDocument(file)
                when {
                    isNotebook(file) -> {
                        val fem = FileEditorManager.getInstance(project)
                        if (fem.isFileOpen(file)) {
                            fem.closeFile(file)
                            fem.openFile(file, false)
                        }
                    }
                    doc != null -> docs.reloadFromDisk(doc)
                }
                // Runs after the reopen so newly created editors also get the server's
                // writability.
                applyWritability(file)
            }
        }
    }

    /** Reflect an upload state change in banners, the Files view and notifications. */
    private fun stateChanged(file: RemoteJupyterVirtualFile) {
        // Always deferred to the EDT, so callers such as the uploader callback may invoke it from
        // any thread.
        ApplicationManager.getApplication().invokeLater {
            if (project.isDisposed) return@invokeLater
            EditorNotifications.getInstance(project).updateNotifications(file)
            RemoteServerFiles.getInstance(project).refreshView()
            val state = file.uploadState
            // put returns the previous state, which lets reactions fire on transitions only.
            val previous = notifiedState.put(file, state)
            // Any state other than a conflict re-surfaces the editor banner.
            if (state !is UploadState.Conflict) file.syncBannerDismissed = false
            // A repeated Conflict produces no second dialog or notification.
            if (state is UploadState.Conflict && previous is UploadState.Conflict) return@invokeLater
            // Clean: an earlier failure notification is outdated.
            if (state == UploadState.Clean) {
                failureNotifications.remove(file)?.expire()
            }
            // Hold the dialog while a notebook's cell runs.
            if (state is UploadState.Conflict && !(isNotebook(file) && isRunningCell(file))) {
                askConflict(file)
            }
            if (state is UploadState.Failed) {
                // An id that matches no configured server falls back to "the server".
                val server = JupyterServersSettings.getInstance(project).servers
                    .find { it.id == file.serverId }?.name ?: "the server"
                val n = NotificationGroupManager.getInstance()
                    .getNotificationGroup("OpenIDE Jupyter")
                    .createNotification(
                        "Upload failed",
                        "${file.name} was not uploaded to $server: ${state.message}",
                        NotificationType.ERROR
                    )
                    .addAction(NotificationAction.createSimpleExpiring("Retry") { upload(file) })
                // Replacing an earlier failure notification expires it, so each file shows at most
                // one.
                failureNotifications.put(file, n)?.expire()
                n.notify(project)
            }
        }
    }

    private fun notify(message: String, type: NotificationType) {
        NotificationGroupManager.getInstance().getNotificationGroup("OpenIDE Jupyter")
            .createNotification("Remote Jupyter", message, type)
            .notify(project)
    }

    companion object {
        /**
         * 1,048,576 bytes.
         */
        private const val MB = 1024L * 1024
        private const val POLL_SECONDS = 10L
        private const val CHANGED_ON_SERVER = "changed on the server since it was opened"

        fun getInstance(project: Project): RemoteFileTransfers = project.service()

        /**
         * For example, 157,286,400 bytes gives "150.0". The decimal separator follows the default
         * locale.
         */
        private fun mb(bytes: Long): String = String.format("%.1f", bytes.toDouble() / MB)

        /** The remote file behind an editor file, directly or through its original-file key. */
        fun remoteFileOf(file: VirtualFile?): RemoteJupyterVirtualFile? =
            (file as? RemoteJupyterVirtualFile)
                ?: (file?.getUserData(NotebookDocumentBinding.ORIGINAL_FILE_KEY)
                    as? RemoteJupyterVirtualFile)
    }
}
