package ru.sydevex.jupyter.remote

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Per-project registry of the live server-kernel bindings, keyed by the file's
 * `jupyter-notebook://…` URL.
 *
 * A notebook with no entry is unbound. Binding is in-memory only and is not
 * restored across IDE restarts.
 */
@Service(Service.Level.PROJECT)
class RemoteKernelManager : Disposable {

    /**
     * A bind in flight for one notebook. Completion is signalled only after the
     * final registry decision (bound / failed / nothing), so a waiter never
     * reads a transient intermediate state. [failure] is the reason binding did
     * not succeed; it is `null` on success and whenever the attach was
     * cancelled or a bind won — so a blocking waiter must not mistake a
     * cancelled/abandoned attach for a real failure. [cancelled] is set when the
     * user makes a different choice for the notebook; the still-running bind
     * must then discard its result instead of binding.
     */
    class PendingConnect {
        /**
         * Count of one: the first countDown releases every waiter, and any later call (endPending
         * after dispose) changes nothing.
         */
        internal val done = CountDownLatch(1)

        /**
         * Set when the user backs out of this attach. Signals the bind to stand
         * down before registering and keeps any failure it still reports from
         * being recorded.
         */
        @Volatile internal var cancelled: Boolean = false

        /**
         * Written before done is released in endPending, so a waiter that gets past the latch
         * reads the settled value.
         */
        @Volatile var failure: String? = null
            internal set
    }

    /**
     * The outcome of attempting to bind a kernel for a notebook: [Bound] (a
     * server kernel is attached), [Failed] (it could not attach, with the
     * reason), or [Unbound] (nothing is bound and nothing failed).
     */
    sealed interface Await {
        data class Bound(val connection: RemoteKernelConnection) : Await
        data class Failed(val message: String) : Await
        data object Unbound : Await
    }

    /**
     * These maps are concurrent because get, connections, awaitBinding and clearFailures read or
     * write them without taking the manager lock.
     */
    private val connections = ConcurrentHashMap<String, RemoteKernelConnection>()
    private val pending = ConcurrentHashMap<String, PendingConnect>()
    private val failures = ConcurrentHashMap<String, String>()

    /**
     * Mark [fileUrl] as having a bind in flight, giving its waiter a handle to
     * block on and a cancel flag. Returns `null` when a bind is already pending
     * for this URL (a double attach must not spawn two sessions).
     *
     * Starting an attach clears any stale failure: the notebook is being
     * (re)connected, so an old "couldn't connect" reason no longer applies.
     */
    @Synchronized
    fun beginPending(fileUrl: String): PendingConnect? {
        // The check and the insert run under the same lock, so two concurrent attaches for one url
        // cannot both get a token.
        if (pending.containsKey(fileUrl)) return null
        failures.remove(fileUrl)
        val token = PendingConnect()
        pending[fileUrl] = token
        return token
    }

    /** The url a [token] was registered under, for cleanup after its bind ends. */
    private fun keyOf(token: PendingConnect): String? =
        pending.entries.firstOrNull { it.value === token }?.key

    /**
     * End a bind attempt: clear its pending slot and signal the waiter once.
     * [failure] is the reason it did not result in a registered binding (`null`
     * on success). It is kept as the notebook's record so polling callers
     * ([awaitBinding]) can tell "finished failed" from "not yet known" — but only
     * if this bind is still live: a cancelled attach records nothing, and a
     * concurrent [bind] for the url wins (a success must never be shadowed by a
     * stale failure). [done] is released last so a blocking waiter reads a
     * settled state.
     */
    @Synchronized
    fun endPending(token: PendingConnect, failure: String?) {
        // Matched by identity, so a token moved by rekey is still found under its new url. The
        // result is null once dispose has cleared pending.
        val fileUrl = keyOf(token)
        if (fileUrl != null) {
            pending.remove(fileUrl)
            if (failure != null && !token.cancelled && connections[fileUrl] == null) {
                token.failure = failure
                failures[fileUrl] = failure
            }
        }
        // Released even when the url lookup failed, so a waiter is never left blocked on a token
        // that was rekeyed away or dropped by dispose.
        token.done.countDown()
    }

    /**
     * Atomically commit a successful bind — but only if the attach is still
     * wanted (not cancelled, no [bind] won the race) and the caller's
     * [stillValid] gate holds. The whole decision runs under the manager lock so
     * a [bind] cannot land between the check and the publish. On a refusal it
     * records nothing and returns `false`, leaving the caller to discard the
     * unregistered connection. Clears any stale failure on publish.
     */
    @Synchronized
    fun bindPending(
        token: PendingConnect,
        connection: RemoteKernelConnection,
        stillValid: () -> Boolean,
    ): Boolean {
        val fileUrl = keyOf(token) ?: return false
        // stillValid runs while the manager lock is held, so bind, unbind and endPending wait
        // until it returns.
        if (token.cancelled || connections[fileUrl] != null || !stillValid()) return false
        connections[fileUrl] = connection
        failures.remove(fileUrl)
        return true
    }

    /** Drop every remembered failure. */
    fun clearFailures() {
        // This leaves pending untouched, so a bind still in flight can record a new failure
        // afterwards.
        failures.clear()
    }

    /** Unbind (and close) every notebook whose connection matches [predicate]. */
    @Synchronized
    fun unbindWhere(predicate: (RemoteKernelConnection) -> Boolean) {
        // filterValues builds a separate map, so unbind removing entries does not disturb this
        // iteration.
        connections.filterValues(predicate).keys.forEach { unbind(it) }
    }

    /**
     * The user has made an explicit choice for this notebook (backed out, or
     * bound), so a remembered failure no longer describes the current state.
     * Cancels any in-flight bind for the url and forgets its failure.
     */
    private fun userDecided(fileUrl: String) {
        // This only flags the token. The pending entry stays until its bind calls endPending, so
        // beginPending keeps returning null for this url until then.
        pending[fileUrl]?.cancelled = true
        failures.remove(fileUrl)
    }

    /**
     * Resolve the binding for a notebook: bound, failed, or unbound. An already
     * registered kernel returns [Await.Bound] immediately. If a bind is
     * mid-flight the caller waits on it (calling [checkCanceled] between waits,
     * so the wait stays cancellable) and gets the outcome. [timeoutMs] bounds
     * that wait, measured from entry; when it runs out a "still connecting"
     * failure is returned.
     */
    fun awaitBinding(fileUrl: String, timeoutMs: Long, checkCanceled: () -> Unit = {}): Await {
        get(fileUrl)?.let { return Await.Bound(it) }

        val token = pending[fileUrl]
        if (token != null) {
            // The deadline is checked only after a slice times out, so the wait can run past it by
            // up to one slice. For example, timeoutMs = 1000 gives about five 200 ms slices.
            val deadline = System.currentTimeMillis() + timeoutMs
            // Wait in short slices so [checkCanceled] and the deadline are
            // checked while the bind runs.
            while (!token.done.await(AWAIT_SLICE_MS, TimeUnit.MILLISECONDS)) {
                // The bind may finish bound mid-wait.
                get(fileUrl)?.let { return Await.Bound(it) }
                // An exception from checkCanceled ends the wait, but the pending bind itself keeps
                // running.
                checkCanceled()
                if (System.currentTimeMillis() >= deadline) {
                    return Await.Failed("still connecting to the server's kernel — try again in a moment")
                }
            }
        }
        get(fileUrl)?.let { return Await.Bound(it) }
        failures[fileUrl]?.let { return Await.Failed(it) }
        return Await.Unbound
    }

    /**
     * Register [connection] as [fileUrl]'s server kernel, replacing any prior
     * binding. If the prior binding held the shared server session, ownership
     * is handed to a connection for the same kernel (preferring the incoming
     * one) so the shared kernel is stopped only with the last remaining
     * sibling. An unrelated prior binding is closed normally.
     *
     * Synchronized with [unbind]: kernel ownership rides on `ownsKernel` flags,
     * so the release-then-adopt sequence here must not interleave with another
     * bind/unbind, or two sibling connections could each end up owning the one
     * session (or both disowning it, leaking it).
     */
    @Synchronized
    fun bind(fileUrl: String, connection: RemoteKernelConnection) {
        userDecided(fileUrl)
        val old = connections.put(fileUrl, connection)
        // Binding the same connection again must not close it.
        if (old != null && old !== connection) release(old, adopt = connection)
    }

    /**
     * Re-key a live binding (and any in-flight pending marker and recorded
     * failure) from [oldUrl] to [newUrl] without closing its kernel. The manager
     * is keyed by the notebook URL, so when the file is renamed the entry must
     * move or the connection would be orphaned under the stale key.
     * No-op when [oldUrl] == [newUrl] or there is nothing registered under it.
     */
    @Synchronized
    fun rekey(oldUrl: String, newUrl: String) {
        if (oldUrl == newUrl) return
        // Failures and pending markers move before the early return, so they follow the rename
        // even when no connection is registered.
        failures.remove(oldUrl)?.let { failures[newUrl] = it }
        pending.remove(oldUrl)?.let { pending[newUrl] = it }
        val moved = connections.remove(oldUrl) ?: return
        // A previous binding for the new url is released with the moved
        // connection as the heir, so the shared kernel's ownership transfers
        // rather than being stopped out from under us.
        val replaced = connections.put(newUrl, moved)
        if (replaced != null && replaced !== moved) release(replaced, adopt = moved)
    }

    /** Snapshot of the live server-kernel connections. */
    fun connections(): List<RemoteKernelConnection> = connections.values.toList()

    fun get(fileUrl: String): RemoteKernelConnection? = connections[fileUrl]

    /** Drop [fileUrl]'s binding and close its kernel. Synchronized with [bind]. */
    @Synchronized
    fun unbind(fileUrl: String) {
        // Final: drop any pending attach and forget its failure.
        userDecided(fileUrl)
        val old = connections.remove(fileUrl) ?: return
        release(old, adopt = null)
    }

    /**
     * Close [old]'s kernel reference, first handing ownership of the shared
     * server session to a surviving sibling for the same kernel. The [adopt]
     * connection is preferred; otherwise any remaining binding served by the
     * same kernel inherits it, so two notebooks sharing one kernel keep it alive
     * until the last is released. Only then is [old] closed, with its ownership
     * dropped so it does not also shut the session. The caller holds the
     * manager lock, so the adoption cannot race.
     */
    private fun release(old: RemoteKernelConnection, adopt: RemoteKernelConnection?) {
        // A non-owning connection is just closed, since it has no session ownership to pass on.
        if (old.ownsKernel) {
            val heir = when {
                adopt != null && sameKernel(adopt, old) -> adopt
                else -> connections.values.firstOrNull { it !== old && sameKernel(it, old) }
            }
            if (heir != null) {
                heir.ownsKernel = true
                // This is cleared only when an heir took ownership. With no sibling left, old
                // keeps ownership and its close ends the session.
                old.ownsKernel = false
            }
        }
        // A failing close is swallowed. The registry has already been updated, so it stays
        // consistent either way.
        runCatching { old.close() }
    }

    /** True when [a] and [b] drive the same kernel at the same server (safe to share). */
    private fun sameKernel(a: RemoteKernelConnection, b: RemoteKernelConnection): Boolean =
        a.kernelId == b.kernelId && a.baseUrl == b.baseUrl

    @Synchronized
    override fun dispose() {
        // Wake (and cancel) anything still waiting on a bind so it never hangs
        // past shutdown.
        pending.values.forEach {
            // After pending is cleared, keyOf finds no url for these tokens, so a late bindPending
            // returns false and a late endPending records nothing.
            it.cancelled = true
            it.done.countDown()
        }
        pending.clear()
        // Every connection is closed here without any ownership hand-off, and one failing close
        // does not stop the rest.
        connections.values.forEach { runCatching { it.close() } }
        connections.clear()
    }

    companion object {
        /** Poll slice for [awaitBinding]'s bind wait. */
        private const val AWAIT_SLICE_MS = 200L

        fun getInstance(project: Project): RemoteKernelManager = project.service()
    }
}
