package ru.sydevex.jupyter.kernel

import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Alarm
import com.intellij.util.IncorrectOperationException
import ru.sydevex.jupyter.settings.JupyterProjectSettings
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One [NotebookKernelSession] per notebook path. Sessions are registered as child
 * Disposables of this project service.
 */
@Service(Service.Level.PROJECT)
class KernelManager(private val project: Project) : Disposable {

    private val sessions = ConcurrentHashMap<String, NotebookKernelSession>()
    private val lastSpec = ConcurrentHashMap<String, KernelSpec>()
    private val deathNotified = ConcurrentHashMap.newKeySet<String>()
    private val disposed = AtomicBoolean(false)
    private val cullAlarm = Alarm(Alarm.ThreadToUse.POOLED_THREAD, this).also {
        // The first tick is queued at construction. The alarm is tied to this service and
        // cancelled with it.
        it.addRequest({ cullTick() }, CULL_INTERVAL_MS)
    }

    /**
     * Returns an existing session for [file] or starts a fresh one.
     */
    fun getOrStart(file: VirtualFile, defaultKernelSpec: KernelSpec): NotebookKernelSession {
        sessions[file.path]?.let { return it }
        // No new kernels once dispose has begun.
        if (disposed.get()) throw ProcessCanceledException()
        LOG.info("Starting kernel session for ${file.path}")
        val fresh = NotebookKernelSession.create(file, defaultKernelSpec)
        // Two callers can race past the lookup above and both build a session. Only the first put
        // wins; the loser disposes its own copy and returns the winner's.
        val existing = sessions.putIfAbsent(file.path, fresh)
        if (existing != null) {
            Disposer.dispose(fresh)
            return existing
        }
        try {
            // Children of this service are disposed with it. Register throws once the service is
            // already disposed.
            Disposer.register(this, fresh)
        } catch (e: IncorrectOperationException) {
            // Raced with disposal — the parent is gone; undo and propagate.
            sessions.remove(file.path, fresh)
            Disposer.dispose(fresh)
            throw ProcessCanceledException()
        }
        // Remembered for the restart action in offerRestart. Clearing deathNotified lets a later
        // death of this new session notify again.
        lastSpec[file.path] = defaultKernelSpec
        deathNotified.remove(file.path)
        return fresh
    }

    fun get(file: VirtualFile): NotebookKernelSession? = sessions[file.path]

    /**
     * Re-binds a running session (and its remembered spec / death-notification
     * state) from [oldPath] to [newPath]. The kernel itself keeps running.
     */
    fun rekey(oldPath: String, newPath: String) {
        if (oldPath == newPath) return
        sessions.remove(oldPath)?.let { sessions[newPath] = it }
        lastSpec.remove(oldPath)?.let { lastSpec[newPath] = it }
        if (deathNotified.remove(oldPath)) deathNotified.add(newPath)
    }

    /** Tear down the kernel for [file]. No-op if none active. */
    fun shutdown(file: VirtualFile) {
        val s = sessions.remove(file.path) ?: return
        Disposer.dispose(s)
    }

    /** Shut down [file]'s kernel on a pooled thread. No-op if none active. */
    fun shutdownInBackground(file: VirtualFile) {
        val s = sessions.remove(file.path) ?: return
        ApplicationManager.getApplication().executeOnPooledThread { Disposer.dispose(s) }
    }

    /** Shut down every kernel on a pooled thread. Exceptions are swallowed
     *  per-session so one failing session doesn't stop the others. */
    fun shutdownAllInBackground() {
        // Snapshot, then clear, so getOrStart starts fresh sessions while the old ones are
        // disposed off this thread.
        val all = sessions.values.toList()
        sessions.clear()
        if (all.isEmpty()) return
        ApplicationManager.getApplication().executeOnPooledThread {
            for (s in all) {
                try {
                    Disposer.dispose(s)
                } catch (_: Throwable) {}
            }
        }
    }

    /** Tear down + start fresh. */
    fun restart(file: VirtualFile, defaultKernelSpec: KernelSpec): NotebookKernelSession {
        // Disposes synchronously before starting, so the old and new kernels never share the map
        // entry.
        shutdown(file)
        return getOrStart(file, defaultKernelSpec)
    }

    /** Runs on a pooled thread every [CULL_INTERVAL_MS]; re-arms after each run. */
    private fun cullTick() {
        try {
            cull()
        } catch (t: Throwable) {
            LOG.warn("kernel cull tick failed: ${t.message}", t)
        } finally {
            // The finally re-arms even after a failed cull, and stops re-arming once disposed so
            // the tick chain ends.
            if (!disposed.get()) cullAlarm.addRequest({ cullTick() }, CULL_INTERVAL_MS)
        }
    }

    private fun cull() {
        if (sessions.isEmpty()) return
        val settings = JupyterProjectSettings.getInstance(project)
        // For example, 300 seconds gives 300_000 ms.
        val idleMs = settings.state.idleShutdownSeconds * 1000L
        val max = settings.state.maxParallelKernels
        val now = System.currentTimeMillis()
        val openPaths = openNotebookPaths()

        // 1. Reap dead sessions. Notify once, only for deaths of open notebooks;
        //    silently drop sessions whose notebook tab was closed.
        for ((path, s) in sessions.entries.toList()) {
            if (s.isAlive) continue
            // Read the file, the open state and the spec before reap, which removes the session and
            // its spec from the maps.
            val file = s.notebookFile
            val openHere = path in openPaths
            val spec = lastSpec[path]
            reap(path, s)
            if (openHere) offerRestart(file, spec)
        }

        // 2. Idle-cull sessions as decided by the cull policy.
        for ((path, s) in sessions.entries.toList()) {
            // now - lastActivityMs is how long the session has been idle.
            if (KernelCullPolicy.shouldIdleCull(path in openPaths, s.isBusy, idleMs, now - s.lastActivityMs)) {
                LOG.info("Idle-culling kernel for $path (idle ${(now - s.lastActivityMs) / 1000}s)")
                reap(path, s)
            }
        }

        // 3. Enforce the parallel kernel cap.
        val candidates = sessions.map { (p, s) ->
            KernelCullPolicy.Candidate(p, s.lastActivityMs, p in openPaths, s.isBusy)
        }
        for (path in KernelCullPolicy.overflowCulls(candidates, max)) {
            // The earlier passes in this tick may already have removed the path.
            sessions[path]?.let {
                LOG.info("Culling kernel for $path to honor maxParallelKernels=$max")
                reap(path, it)
            }
        }
    }

    /** Removes [path] from sessions iff it still maps to [s] (benign race guard), disposing it. */
    private fun reap(path: String, s: NotebookKernelSession) {
        // Two-argument remove drops the entry only while it still maps to this exact session, so a
        // session started or rekeyed under the same path meanwhile is left running.
        if (sessions.remove(path, s)) {
            lastSpec.remove(path)
            try { Disposer.dispose(s) } catch (_: Throwable) {}
        }
    }

    /** Paths of `.ipynb` notebooks currently open in an editor tab (read-only). */
    private fun openNotebookPaths(): Set<String> = ReadAction.compute<Set<String>, RuntimeException> {
        // After project disposal no notebook counts as open.
        if (project.isDisposed) emptySet()
        else FileEditorManager.getInstance(project).openFiles
            .asSequence()
            .filter { it.extension == "ipynb" }
            .map { it.path }
            .toSet()
    }

    private fun offerRestart(file: VirtualFile, spec: KernelSpec?) {
        // add returns false when this path was already notified, so each death raises at most one
        // notification.
        if (!deathNotified.add(file.path)) return
        val notif = NotificationGroupManager.getInstance()
            .getNotificationGroup(NOTIFICATION_GROUP_ID)
            .createNotification(
                "Jupyter kernel stopped",
                "${file.name}: the kernel stopped responding.",
                NotificationType.WARNING,
            )
        if (spec != null) {
            notif.addAction(NotificationAction.createSimple("Restart kernel") {
                // Expiring first removes the notification, so its action cannot be clicked again.
                notif.expire()
                // Restarting disposes and starts a kernel, so this runs on a pooled thread, not
                // the thread handling the click.
                ApplicationManager.getApplication().executeOnPooledThread {
                    runCatching { restart(file, spec) }.onFailure { ex ->
                        LOG.warn("restart-from-notification failed for ${file.path}: ${ex.message}", ex)
                        // Un-marks the path so a later death can notify again after this failed
                        // restart.
                        deathNotified.remove(file.path)
                        NotificationGroupManager.getInstance()
                            .getNotificationGroup(NOTIFICATION_GROUP_ID)
                            .createNotification(
                                "Jupyter kernel restart failed",
                                "${file.name}: ${ex.message}",
                                NotificationType.ERROR,
                            )
                            .notify(project)
                    }
                }
            })
        }
        notif.notify(project)
    }

    override fun dispose() {
        disposed.set(true)
        cullAlarm.cancelAllRequests()
        for (s in sessions.values) {
            // One failing session must not stop the rest from being disposed.
            try { Disposer.dispose(s) } catch (_: Throwable) {}
        }
        sessions.clear()
        lastSpec.clear()
        deathNotified.clear()
    }

    companion object {
        private val LOG = Logger.getInstance(KernelManager::class.java)
        /**
         * 30_000 ms is 30 seconds.
         */
        private const val CULL_INTERVAL_MS = 30_000
        private val NOTIFICATION_GROUP_ID = "OpenIDE Jupyter"
        fun getInstance(project: Project): KernelManager = project.service()
    }
}
