package ru.sydevex.jupyter.ui.remotefiles

import com.intellij.ide.projectView.ProjectView
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.project.Project

import java.io.IOException
import java.net.ConnectException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import ru.sydevex.jupyter.remote.JupyterContentsClient
import ru.sydevex.jupyter.remote.RemoteHttpException
import ru.sydevex.jupyter.remote.RemoteJupyterFileSystem
import ru.sydevex.jupyter.remote.RemoteJupyterVirtualFile
import ru.sydevex.jupyter.remote.RemoteKernelManager
import ru.sydevex.jupyter.settings.JupyterServersSettings
import ru.sydevex.jupyter.settings.RemoteFilesSettings
import ru.sydevex.jupyter.ui.RemoteConnect

/**
 * Project-level broker for the remote server file tree: lists directories off the EDT (on a pooled
 * thread, or behind the server's pending structural operations), records per-directory failures,
 * invalidates lazily loaded children and coalesces project-view refreshes.
 */
@Service(Service.Level.PROJECT)
class RemoteServerFiles(private val project: Project) : Disposable {

    // Forwards writes to remote files to this project's transfer service.
    private val writeListener: (RemoteJupyterVirtualFile) -> Unit = { file ->
        if (!project.isDisposed) RemoteFileTransfers.getInstance(project).onWritten(file)
    }

    // serverId → (serversGeneration, client).
    private val clients = ConcurrentHashMap<String, Pair<Int, JupyterContentsClient>>()
    // URLs with an in-flight listing, and the last failure message per URL.
    private val loading = ConcurrentHashMap.newKeySet<String>()
    private val errors = ConcurrentHashMap<String, String>()
    // Per-directory request epochs, bumped on explicit refresh.
    private val dirGenerations = ConcurrentHashMap<String, Int>()
    // Bumped by serversChanged(): an in-flight listing that predates it is dropped at commit.
    @Volatile
    private var serversGeneration = 0
    // Every root this component handed out: unmapped on serversChanged(), listeners dropped on dispose().
    private val ownRoots = ConcurrentHashMap.newKeySet<String>()

    // Coalesces project-view refreshes into a single pending invokeLater.
    private val viewRefreshPending = AtomicBoolean()

    /**
     * Saved servers in saved order, filtered by the "Show servers" mode; in Connected mode a server
     * counts as connected when it owns a kernel connection (see [RemoteKernelManager.connections]).
     */
    fun visibleServers(): List<JupyterServersSettings.ServerEntry> {
        val all = JupyterServersSettings.getInstance(project).servers
        val connected = RemoteKernelManager.getInstance(project).connections()
            .mapNotNull { it.serverId }
            .toSet()
        return visible(all, RemoteFilesSettings.getInstance(project).showServers, connected)
    }

    /** Root file for a saved server. */
    fun root(entry: JupyterServersSettings.ServerEntry): RemoteJupyterVirtualFile {
        // Recorded before the listener and handler are attached, so dispose() and serversChanged()
        // cover every root handed out.
        ownRoots += entry.id
        val fs = RemoteJupyterFileSystem.getInstance()
        fs.setWriteListener(entry.id, writeListener)
        fs.setStructureHandler(entry.id, RemoteServerOps.getInstance(project))
        val file = fs.root(entry.id)
        file.displayName = "Jupyter: ${entry.name}"
        return file
    }

    /** Last listing failure recorded for a directory, if any. */
    fun error(dir: RemoteJupyterVirtualFile): String? = errors[dir.url]

    /** Asynchronously list [dir]'s children. */
    fun requestLoad(dir: RemoteJupyterVirtualFile) {
        // A recorded error blocks automatic retries until refresh() or serversChanged() clears it;
        // loading.add is the atomic check that lets only one listing per URL run at a time.
        if (dir.isLoaded || errors.containsKey(dir.url) || !loading.add(dir.url)) return
        // Listing is I/O (client resolution included): keep it off the EDT. The epochs captured here
        // are compared again at commit time.
        val dirGeneration = dirGenerations[dir.url]
        val serverGeneration = serversGeneration
        val fs = RemoteJupyterFileSystem.getInstance()
        val structureGeneration = fs.structureGeneration(dir.serverId)
        val ops = RemoteServerOps.getInstance(project)
        val load = Runnable {
            var retry = false
            try {
                // A directory without a server path lists as empty. runCatching also captures
                // client resolution failures, which are then recorded as this directory's error.
                val listing = dir.serverPath?.let { path -> runCatching { client(dir.serverId).list(path) } }
                    ?: Result.success(emptyList())
                // Commit under the directory monitor, the same one refresh() takes, so a stale
                // listing cannot overwrite a newer state.
                synchronized(dir) {
                    if (serversGeneration != serverGeneration) {
                        // The server set changed after this listing started: drop it.
                        return@synchronized
                    }
                    // Both sides are null while the directory has never been refreshed; any
                    // refresh since capture makes them differ.
                    if (dirGenerations[dir.url] != dirGeneration) {
                        // An explicit refresh superseded this listing: list again.
                        retry = true
                        return@synchronized
                    }
                    // A structural operation changed the server's namespace meanwhile: list again.
                    if (fs.structureGeneration(dir.serverId) != structureGeneration) {
                        retry = true
                        return@synchronized
                    }
                    listing.fold(
                        onSuccess = { dir.setChildren(it) },
                        onFailure = {
                            LOG.info("Remote files: could not list ${dir.url}: ${it.message}")
                            errors[dir.url] = describe(it as? Exception ?: RuntimeException(it))
                            // Drop the cached client so the next attempt resolves the server again.
                            clients -= dir.serverId
                        },
                    )
                }
            } finally {
                // In finally so every exit clears the loading flag.
                loading -= dir.url
            }
            // Runs after the finally block so the URL is out of loading; otherwise the retried
            // requestLoad would return at the loading.add guard.
            if (retry) requestLoad(dir) else refreshView()
        }
        // A listing for a server with pending structural operations waits behind them.
        if (ops.hasPendingOps(dir.serverId)) ops.submit(dir.serverId, load)
        else ApplicationManager.getApplication().executeOnPooledThread(load)
    }

    /**
     * Explicit refresh of [dir]: bumps its epoch, drops its children and the errors recorded under
     * it, and lists it again.
     */
    fun refresh(dir: RemoteJupyterVirtualFile) {
        // The epoch bump and invalidation happen under the monitor shared with requestLoad's commit.
        synchronized(dir) {
            // The first refresh stores 1, so a listing that captured null still sees a changed
            // epoch.
            dirGenerations.merge(dir.url, 1, Int::plus)
            dir.invalidateChildren()
        }
        // Makes this directory and its descendants retryable; other directories' failures survive.
        errors.keys.removeIf { it == dir.url || it.startsWith("${dir.url}/") }
        val serverPath = dir.serverPath
        if (serverPath != null && !RemoteServerOps.getInstance(project).hasPendingOps(dir.serverId)) {
            RemoteJupyterFileSystem.getInstance().clearVacatedUnder(dir.serverId, serverPath)
        }
        // Refreshing a server root also re-resolves its connection.
        if (dir.remotePath.isEmpty()) clients -= dir.serverId
        // Must follow the error removal above, or requestLoad would return on the recorded error.
        requestLoad(dir)
        refreshView()
        RemoteFileTransfers.getInstance(project).syncOpenFiles(dir)
    }

    /**
     * A file was renamed: drop the bookkeeping for its old url and everything under it; a directory
     * is then refreshed.
     */
    fun renamed(dir: RemoteJupyterVirtualFile, oldUrl: String) {
        val under: (String) -> Boolean = { it == oldUrl || it.startsWith("$oldUrl/") }
        // An in-flight listing for an old URL still removes its entry in its finally block;
        // removing it twice is harmless.
        loading.removeIf(under)
        errors.keys.removeIf(under)
        dirGenerations.keys.removeIf(under)
        if (dir.isDirectory()) refresh(dir)
    }

    /**
     * Saved servers were edited: cached clients, errors and mapped roots belong to the old set.
     */
    fun serversChanged() {
        // Bumped first so a client() call resolving concurrently does not cache its client, and
        // in-flight listings are dropped at commit.
        serversGeneration++
        clients.clear()
        errors.clear()
        val fs = RemoteJupyterFileSystem.getInstance()
        for (id in ownRoots) {
            fs.removeRoot(id)
        }
        ownRoots.clear()
        refreshView()
    }

    /**
     * Schedules one project-view refresh on the EDT; calls made while one is pending are coalesced.
     */
    fun refreshView() {
        // Only the caller that flips the flag schedules; the rest return while a refresh is
        // pending.
        if (!viewRefreshPending.compareAndSet(false, true)) return
        ApplicationManager.getApplication().invokeLater {
            // Cleared before refreshing, so a request arriving while this refresh runs schedules
            // another one instead of being lost.
            viewRefreshPending.set(false)
            if (!project.isDisposed) ProjectView.getInstance(project).refresh()
        }
    }

    internal fun client(serverId: String): JupyterContentsClient {
        // Snapshot the generation before resolving, so a client resolved for replaced settings is
        // not cached.
        val generation = serversGeneration
        val cached = clients[serverId]
        // An entry cached under an older generation is ignored and resolved again.
        if (cached != null && cached.first == generation) return cached.second
        val entry = JupyterServersSettings.getInstance(project).servers
            .firstOrNull { it.id == serverId }
            ?: throw IOException("This server is no longer configured")
        return when (val result = RemoteConnect.resolveEntry(entry, EmptyProgressIndicator())) {
            is RemoteConnect.ConfigResult.Ok -> JupyterContentsClient(result.config).also {
                // A settings change during resolution leaves the client uncached; it is still
                // returned to this caller.
                if (serversGeneration == generation) clients[serverId] = generation to it
            }
            is RemoteConnect.ConfigResult.Failed -> throw IOException(result.message)
            RemoteConnect.ConfigResult.Cancelled -> throw IOException("Cancelled")
        }
    }

    override fun dispose() {
        // Detach this project's listeners and handlers from the app-level file system.
        val fs = RemoteJupyterFileSystem.getInstance()
        for (id in ownRoots) {
            // Roots stay mapped here; only this project's listener and handler are detached.
            fs.removeWriteListener(id, writeListener)
            fs.removeStructureHandler(id, RemoteServerOps.getInstance(project))
        }
    }

    companion object {
        fun getInstance(project: Project): RemoteServerFiles =
            project.service()

        /**
         * Servers shown for the given mode. [connectedServerIds] are the owners of kernel
         * connections (see [RemoteKernelManager.connections]).
         */
        internal fun visible(
            all: List<JupyterServersSettings.ServerEntry>,
            mode: RemoteFilesSettings.ShowServers,
            connectedServerIds: Set<String>,
        ): List<JupyterServersSettings.ServerEntry> = when (mode) {
            RemoteFilesSettings.ShowServers.ALL_SAVED -> all
            RemoteFilesSettings.ShowServers.CONNECTED_ONLY -> all.filter { it.id in connectedServerIds }
        }

        internal fun describe(e: Exception): String = when {
            // Order matters: an auth rejection is reported before the 404 and generic HTTP cases.
            e is RemoteHttpException && e.isAuthRejected ->
                "Token rejected (HTTP ${e.status}) — check Configure Jupyter Servers"
            e is RemoteHttpException && e.status == 404 -> "Not found on the server (HTTP 404)"
            // For example, status 500 with server message "boom" gives "Server error (HTTP 500):
            // boom"; without a message the suffix is omitted.
            e is RemoteHttpException -> "Server error (HTTP ${e.status})${e.serverMessage?.let { ": $it" } ?: ""}"
            e is ConnectException -> "Could not reach the server"
            else -> e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName
        }
    }
}

private val LOG = Logger.getInstance(RemoteServerFiles::class.java)
