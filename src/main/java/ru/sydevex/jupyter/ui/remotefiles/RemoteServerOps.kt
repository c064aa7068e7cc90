/*
 * Carries create, delete, move and copy changes of remote Jupyter files over to their server.
 * changed() sorts each change, does the IDE-side work (editors, kernels, transfer state) at once
 * or on the UI thread, and passes the server call to runOp. runOp counts the call as pending,
 * queues it through submit on that server's single thread, and on failure shows one notice per
 * title with a Retry that runs the same op again. veto() can refuse deletes and moves, and
 * dispose() stops every queue, after which submit refuses work.
 */
package ru.sydevex.jupyter.ui.remotefiles

import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.util.FileContentUtilCore
import ru.sydevex.jupyter.kernel.KernelManager
import ru.sydevex.jupyter.remote.JupyterContentsClient
import ru.sydevex.jupyter.remote.RemoteHttpException
import ru.sydevex.jupyter.remote.RemoteJupyterFileSystem
import ru.sydevex.jupyter.remote.RemoteJupyterVirtualFile
import ru.sydevex.jupyter.remote.RemoteKernelManager
import ru.sydevex.jupyter.remote.StructureChange
import ru.sydevex.jupyter.remote.ensureDirectoriesOnServer
import ru.sydevex.jupyter.remote.childServerPath
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicInteger

private val LOG = Logger.getInstance(RemoteServerOps::class.java)

/**
 * Carries VFS structure changes of remote Jupyter files over to their server. Operations run on one
 * single-threaded queue per server; a failed one is reported with a Retry action and the change is
 * kept in the IDE.
 */
@Service(Service.Level.PROJECT)
class RemoteServerOps(
    private val project: Project,
) : RemoteJupyterFileSystem.StructureHandler, Disposable {

    // One queue per server id, made on first use by newQueue; its single thread runs that server's
    // operations in the order they were submitted.
    private val queues = ConcurrentHashMap<String, ExecutorService>()
    // Per-server count of operations queued or running: runOp raises it before submitting and
    // lowers it in the task's finally, or right away if the task was not queued.
    private val pending = ConcurrentHashMap<String, AtomicInteger>()
    // Latest failure notice per operation title; it is only read and written inside later blocks,
    // and a later success with the same title expires it.
    private val failures = ConcurrentHashMap<String, Notification>()
    @Volatile private var disposed = false

    /** Queues [task] on the server's queue; returns false if it was not accepted. */
    fun submit(serverId: String, task: Runnable): Boolean {
        if (disposed) return false
        val queue = queues.computeIfAbsent(serverId, ::newQueue)
        // dispose may run between the first check and computeIfAbsent; a queue made after dispose
        // has cleared the map would never be shut down, so it is shut down here.
        if (disposed) { queue.shutdownNow(); return false }
        // A queue shut down by a concurrent dispose rejects the task; that is reported as false,
        // not thrown.
        return try { queue.execute(task); true } catch (e: RejectedExecutionException) { false }
    }

    /** Whether operations for the server are still queued or running. */
    fun hasPendingOps(serverId: String): Boolean = (pending[serverId]?.get() ?: 0) > 0

    override fun dispose() {
        disposed = true
        queues.values.forEach(ExecutorService::shutdownNow)
        queues.clear()
    }

    // A non-null message refuses the change, null lets it through; only deletes and moves are
    // checked, over every file of the subtree.
    override fun veto(change: StructureChange): String? {
        val subtree = when (change) {
            is StructureChange.Deleted -> change.subtree
            is StructureChange.Moved -> change.oldUrls.map { it.first }
            else -> return null
        }
        // For example, deleting a folder in which a.ipynb has a busy kernel gives "a.ipynb is
        // running a cell — wait for it to finish."
        return subtree.firstOrNull { runningCell(it) }?.let { "${it.name} is running a cell — wait for it to finish." }
    }

    override fun changed(change: StructureChange) {
        when (change) {
            is StructureChange.Created -> created(change.file)
            is StructureChange.Deleted -> deleted(change)
            is StructureChange.Moved -> moved(change)
            is StructureChange.Copied -> copied(change)
        }
        // The view is refreshed straight away, while any server call for the change may still be
        // waiting in the queue.
        RemoteServerFiles.getInstance(project).refreshView()
    }

    private fun created(file: RemoteJupyterVirtualFile) {
        if (file.isDirectory) {
            // The op runs later on the queue, so it checks that the directory still exists before
            // creating it and its missing parents.
            runOp(file.serverId, "Create ${file.name}") { client ->
                if (file.isValid) ensureDirectoriesOnServer(client, file)
            }
        } else {
            later { RemoteFileTransfers.getInstance(project).onWritten(file) }
        }
    }

    private fun deleted(change: StructureChange.Deleted) {
        val gone = change.subtree
        later {
            val fem = FileEditorManager.getInstance(project)
            // Runs on the UI thread; other IDE state for the subtree is cleared at once, below.
            gone.filter { fem.isFileOpen(it) }.forEach(fem::closeFile)
        }
        gone.forEach {
            RemoteKernelManager.getInstance(project).unbind(it.url)
            KernelManager.getInstance(project).shutdownInBackground(it)
            RemoteFileTransfers.getInstance(project).forget(it)
        }
        val file = change.file
        // Only the subtree's root is deleted on the server; a null serverPath means it was never
        // there, so nothing is sent.
        runOp(file.serverId, "Delete ${file.name}") { client ->
            val path = file.serverPath ?: return@runOp
            try { client.delete(path) } catch (e: RemoteHttpException) {
                // Already gone: that is what a delete wants, not an error.
                if (e.status != 404) throw e
            }
            // Runs after the delete succeeded or found the path already gone.
            RemoteJupyterFileSystem.getInstance().clearVacated(file.serverId, path)
        }
    }

    private fun moved(change: StructureChange.Moved) {
        val file = change.file
        val subtree = change.oldUrls.map { it.first }
        // Kernels are keyed by URL and by path; move them to the new keys.
        for ((f, oldUrl) in change.oldUrls) {
            RemoteKernelManager.getInstance(project).rekey(oldUrl, f.url)
            // The path-keyed entry moves from the old URL without its scheme prefix to the file's
            // new path.
            KernelManager.getInstance(project).rekey(oldUrl.removePrefix("openide-jupyter-remote://"), f.path)
        }
        runOp(file.serverId, "Move ${file.name}") { client ->
            if (!file.isValid) return@runOp
            val from = file.serverPath ?: return@runOp
            val parent = file.parent as? RemoteJupyterVirtualFile ?: return@runOp
            // The parent's directories must exist on the server before the rename; the target path
            // is built from the parent and the file's current name.
            ensureDirectoriesOnServer(client, parent)
            val to = childServerPath(parent, file.name)
            // When from equals to, no rename is sent, but the old path is still cleared below.
            if (from != to) {
                client.rename(from, to)
                file.serverMoved(from, to)
            }
            RemoteJupyterFileSystem.getInstance().clearVacated(file.serverId, from)
        }
        // Only the moved root's old URL is passed on; files below it keep their own entries.
        change.oldUrls.firstOrNull { it.first === file }?.second?.let {
            RemoteServerFiles.getInstance(project).renamed(file, it)
        }
        // Reparse the moved files and reopen those that are open in an editor.
        later {
            // Only files still valid are reparsed and reopened; reopening without focus makes the
            // open editors show the file at its new place.
            FileContentUtilCore.reparseFiles(subtree.filter { it.isValid })
            val fem = FileEditorManager.getInstance(project)
            subtree.filter { it.isValid && fem.isFileOpen(it) }
                .forEach { fem.closeFile(it); fem.openFile(it, false) }
        }
    }

    private fun copied(change: StructureChange.Copied) {
        val copy = change.copy
        // A copy that already holds content is handled like a written file; otherwise its bytes
        // are read from the source on the server queue first.
        if (copy.cachedContent != null) {
            later { RemoteFileTransfers.getInstance(project).onWritten(copy) }
        } else {
            // The copy has no content yet: read it from the source on the server.
            val source = change.source
            runOp(source.serverId, "Copy ${source.name}") { client ->
                val path = source.serverPath ?: throw IOException("${source.name} is not on the server yet")
                val content = client.read(path).bytes
                later {
                    // Checked again on the UI thread, because the copy may have been deleted or
                    // given content while the read ran.
                    if (copy.isValid && copy.cachedContent == null) {
                        WriteAction.run<RuntimeException> { copy.setLocalContent(content) }
                        RemoteFileTransfers.getInstance(project).onWritten(copy)
                    }
                }
            }
        }
    }

    // A file counts as running if either its local kernel is busy or its remote kernel is
    // executing.
    private fun runningCell(file: RemoteJupyterVirtualFile): Boolean =
        KernelManager.getInstance(project).get(file)?.isBusy == true ||
            RemoteKernelManager.getInstance(project).get(file.url)?.isExecuting == true

    private fun runOp(serverId: String, title: String, op: (JupyterContentsClient) -> Unit) {
        // Counting before submit makes hasPendingOps true from the moment the task is handed over.
        val counter = pending.computeIfAbsent(serverId) { AtomicInteger() }
        counter.incrementAndGet()
        // A task that was not queued is taken back out of the count here.
        val queued = submit(serverId) {
            try {
                // The client is fetched when the task runs, not when it is queued.
                op(RemoteServerFiles.getInstance(project).client(serverId))
                // Succeeded: an earlier failure notice for the same operation is stale.
                later { failures.remove(title)?.expire() }
            } catch (e: Exception) {
                LOG.info("Remote Jupyter: $title failed: ${e.message}")
                later {
                    val n = NotificationGroupManager.getInstance()
                        .getNotificationGroup("OpenIDE Jupyter")
                        .createNotification(
                            "Not done on the server",
                            "$title: ${RemoteServerFiles.describe(e)}. The change is kept in the IDE.",
                            NotificationType.ERROR
                        )
                        .addAction(NotificationAction.createSimpleExpiring("Retry") { runOp(serverId, title, op) })
                    // One notice per operation title: the previous one is expired.
                    failures.put(title, n)?.expire()
                    n.notify(project)
                }
            } finally {
                // The finally lowers the count on success and on failure alike.
                counter.decrementAndGet()
            }
        }
        // A task that was not accepted never reaches its finally, so its count is taken back here.
        if (!queued) counter.decrementAndGet()
    }

    private fun later(block: () -> Unit) {
        // Blocks queued before the project closed are skipped once it is disposed.
        ApplicationManager.getApplication().invokeLater { if (!project.isDisposed) block() }
    }

    companion object {
        fun getInstance(project: Project): RemoteServerOps = project.service()

        /**
         * Daemon threads, so a queue left running does not keep the JVM alive; every queue's
         * thread has the same name.
         */
        private fun newQueue(serverId: String): ExecutorService =
            Executors.newSingleThreadExecutor { r -> Thread(r, "jupyter-server-ops").apply { isDaemon = true } }
    }
}
