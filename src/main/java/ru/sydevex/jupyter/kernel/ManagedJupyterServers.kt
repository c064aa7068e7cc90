package ru.sydevex.jupyter.kernel

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.execution.ParametersListUtil
import ru.sydevex.jupyter.settings.IdeManagedServerSettings
import ru.sydevex.jupyter.settings.JupyterServerTokens
import java.io.IOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.concurrent.thread

private val LOG = Logger.getInstance(ManagedJupyterServers::class.java)

/**
 * The JupyterLab servers the plugin runs itself, one per Python interpreter. They are started lazily and
 * stopped when the project closes.
 */
@Service(Service.Level.PROJECT)
class ManagedJupyterServers(private val project: Project) : Disposable {
    private val servers = ConcurrentHashMap<String, JupyterLabProcess>()

    /** Starts ([JupyterLabProcess.start]) once per interpreter even when asked for several kernels at the same time. */
    private val starting = ConcurrentHashMap<String, CompletableFuture<JupyterLabProcess>>()

    /** Bumped by [stopAll] and [dispose]: a start that began before must never publish its (now stale) server. */
    @Volatile
    private var generation = 0

    /** Set once by [dispose]: a start that was in flight when the project closed must never publish its server. */
    @Volatile
    private var disposed = false

    /**
     * The running server for [python], starting it when it is not running. A server that has stopped is replaced.
     * Starts for the same interpreter are coalesced by [starting]; [isCanceled] aborts waiting for them.
     */
    fun ensure(python: String, isCanceled: () -> Boolean = { false }): JupyterLabProcess {
        while (true) {
            // Checked on every pass, so a retry after dispose fails instead of launching.
            if (disposed) throw IOException("The project is closing.")
            val current = servers[python]
            if (current != null) {
                if (current.isAlive) return current
                // It has stopped (a crash, an external kill): drop it, so that a new one is started below.
                if (servers.remove(python, current)) {
                    LOG.warn("JupyterLab for $python has stopped; its output: ${current.log}")
                    ApplicationManager.getApplication().executeOnPooledThread { runCatching { current.stop(graceMs = 0) } }
                }
            }

            // A stopAll or dispose bumps the generation; if it happened while this launch runs, the new server is stale.
            val generationAtStart = generation
            val mine = CompletableFuture<JupyterLabProcess>()
            // putIfAbsent elects one leader per interpreter: the thread whose own future got in
            // launches, and every other thread waits on the leader's future.
            val winner = starting.putIfAbsent(python, mine) ?: mine
            if (winner !== mine) {
                try {
                    return winner.await(isCanceled)
                } catch (e: StaleStart) {
                    continue
                } catch (e: JupyterLabProcess.CancelledException) {
                    // Only a cancel of this caller's own request is rethrown; a cancel of the
                    // leader's request is not.
                    if (isCanceled()) throw e
                    // The launch that was cancelled was somebody else's request — retry as the new leader.
                    continue
                }
            }
            try {
                val lab = launch(python, isCanceled)
                // Shares the lock with stopAll and dispose, so checking the generation and
                // publishing happen without a generation bump in between.
                synchronized(this) {
                    if (disposed || generation != generationAtStart) {
                        // A stopAll or dispose happened mid-launch and missed this server, so it must not be published.
                        ApplicationManager.getApplication().executeOnPooledThread { runCatching { lab.stop() } }
                        // When the project is closing, fail instead of starting over.
                        if (disposed) throw IOException("The project is closing.")
                        throw StaleStart()
                    }
                    servers[python] = lab
                }
                mine.complete(lab)
                return lab
            } catch (e: StaleStart) {
                // Waiters get StaleStart and retry, and so does the leader through the loop, since
                // this catch does not rethrow.
                mine.completeExceptionally(e)
            } catch (e: Throwable) {
                mine.completeExceptionally(e)
                throw e
            } finally {
                // Removes only this thread's own future, so a leader that registered after this
                // one stays in the map.
                starting.remove(python, mine)
            }
        }
    }

    private fun CompletableFuture<JupyterLabProcess>.await(isCanceled: () -> Boolean): JupyterLabProcess {
        while (true) {
            if (isCanceled()) throw JupyterLabProcess.CancelledException()
            try {
                // At most 200 ms pass between two checks of isCanceled.
                return get(200, TimeUnit.MILLISECONDS)
            } catch (e: TimeoutException) {
                // Poll again, so that isCanceled is checked regularly.
            } catch (e: ExecutionException) {
                // Unwraps the cause, so StaleStart and CancelledException from the leader reach
                // the catch clauses in ensure.
                throw e.cause ?: e
            }
        }
    }

    private fun launch(python: String, isCanceled: () -> Boolean): JupyterLabProcess {
        val settings = IdeManagedServerSettings.getInstance(project)
        val root = project.basePath ?: throw IOException("The project has no folder to run JupyterLab in.")
        val password = JupyterServerTokens.getPassword(IdeManagedServerSettings.passwordKey(project)) ?: ""
        // A blank or missing password gives no hash.
        val hash = password.takeIf { it.isNotBlank() }?.let { JupyterLabProcess.hashPassword(python, it) }
        LOG.info("Starting JupyterLab for $root with $python")
        val lab = JupyterLabProcess.start(
            python = python,
            rootDir = root,
            extraArgs = ParametersListUtil.parse(settings.arguments),
            env = IdeManagedServerSettings.parseEnvironment(settings.environment),
            hashedPassword = hash,
            isCanceled = isCanceled,
        )
        LOG.info("JupyterLab is up at ${lab.config.normalizedBase} (output: ${lab.log})")
        return lab
    }

    /** The interpreter whose managed server runs at [baseUrl], if any. */
    fun pythonServing(baseUrl: String): String? =
        servers.entries.firstOrNull { it.value.config.normalizedBase == baseUrl.trimEnd('/') }?.key

    /**
     * Stops every server no longer serving anything — its base URL is not in [usedBaseUrls] — and that is not the
     * server for [keep].
     */
    fun stopUnused(usedBaseUrls: Set<String>, keep: String?) {
        val stale = servers.entries.filter { (python, lab) ->
            python != keep && !usedBaseUrls.contains(lab.config.normalizedBase)
        }
        // Removes an entry only if it still maps to that same server.
        stale.forEach { servers.remove(it.key, it.value) }
        stopInBackground(stale.map { it.value })
    }

    /**
     * Stops every managed server. The new generation is published in the same critical section, so a start that was
     * in flight under the old settings cannot slip its stale server into the map after this returned.
     */
    fun stopAll() {
        val stale = synchronized(this) {
            generation++
            val all = servers.values.toList()
            servers.clear()
            all
        }
        stopInBackground(stale)
    }

    /** Stops [labs] on a pooled thread, since each stop waits for its server to die. */
    private fun stopInBackground(labs: List<JupyterLabProcess>) {
        if (labs.isEmpty()) return
        ApplicationManager.getApplication().executeOnPooledThread {
            for (lab in labs) runCatching { lab.stop() }
        }
    }

    override fun dispose() {
        val stopping = synchronized(this) {
            disposed = true
            generation++ // aborts launches in flight, like stopAll() does
            val all = servers.values.toList()
            servers.clear()
            all
        }
        if (stopping.isEmpty()) return
        // Every server stops on its own daemon thread, and waiting for all of them is bounded by a deadline.
        val stoppers = stopping.map { lab -> thread(name = "stop-jupyterlab", isDaemon = true) { runCatching { lab.stop(graceMs = 4_000) } } }
        // Longer than the 4 s each stop gets, so a stop that runs out its own timeout still fits
        // in the overall wait.
        val deadline = System.currentTimeMillis() + 6_000
        // join(0) would wait forever, so a passed deadline still waits 1 ms per thread. With three
        // servers the whole wait stays near 6 s, not 3 × 4 s.
        stoppers.forEach { it.join((deadline - System.currentTimeMillis()).coerceAtLeast(1)) }
    }

    /** The signal from [ensure] that a stop raced with its launch: the launched server is stopped, start over. */
    private class StaleStart : IOException("JupyterLab settings changed while it was starting")

    companion object {
        fun getInstance(project: Project): ManagedJupyterServers = project.service()
    }
}
