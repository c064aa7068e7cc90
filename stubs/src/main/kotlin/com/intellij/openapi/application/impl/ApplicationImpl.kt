// Stand-in for the IntelliJ Platform: the one application: services, message bus, Swing EDT, pooled threads.
package com.intellij.openapi.application.impl

import com.intellij.configurationStore.StateStore
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.Condition
import com.intellij.serviceContainer.ComponentManagerImpl
import java.awt.EventQueue
import java.awt.GraphicsEnvironment
import java.nio.file.Path
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger

class ApplicationImpl : ComponentManagerImpl(null, Service.Level.APP, StateStore(Path.of(PathManager.getOptionsPath()), "application")), Application {
    private val threadCount = AtomicInteger()
    private val pool: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "ApplicationImpl pooled thread ${threadCount.incrementAndGet()}").apply { isDaemon = true }
    }
    private val writeLock = Any()

    @Volatile private var unitTestMode = false

    /** What `exit()` finally does; the launcher ends the process, a test fixture only records it. */
    @Volatile var exitHandler: (Int) -> Unit = { code -> Runtime.getRuntime().exit(code) }

    /** Before an exit: the host's shutdown (save, close projects); set by the launcher/fixture. */
    @Volatile var shutdownHook: () -> Unit = {}

    init {
        ApplicationManager.setApplication(this)
    }

    override fun constructorArguments(): Array<Any> = arrayOf(this)

    override fun isUnitTestMode(): Boolean = unitTestMode

    /** Only a test fixture's own call sets this; nothing in the launcher does. */
    fun setUnitTestModeForTestFixture() {
        unitTestMode = true
    }

    override fun isHeadlessEnvironment(): Boolean = GraphicsEnvironment.isHeadless()

    /** The launcher starts the IDE itself, never one of its command-line tools. */
    override fun isCommandLine(): Boolean = false

    override fun isDispatchThread(): Boolean = EventQueue.isDispatchThread()

    /**
     * Always true here, on any thread; in the platform, read access is allowed only on the event
     * dispatch thread or inside a read action.
     */
    override fun isReadAccessAllowed(): Boolean = true

    override fun isWriteAccessAllowed(): Boolean = Thread.holdsLock(writeLock)

    override fun invokeLater(runnable: Runnable) = invokeLater(runnable, ModalityState.defaultModalityState(), Condition<Any?> { false })

    override fun invokeLater(runnable: Runnable, state: ModalityState) = invokeLater(runnable, state, Condition<Any?> { false })

    override fun invokeLater(runnable: Runnable, expired: Condition<*>) = invokeLater(runnable, ModalityState.defaultModalityState(), expired)

    /** Runnables queued with ModalityState.any(): they also run while a modal dialog waits ([runAnyModality]). */
    private val anyModality = java.util.concurrent.ConcurrentLinkedQueue<Runnable>()

    @Suppress("UNCHECKED_CAST")
    override fun invokeLater(runnable: Runnable, state: ModalityState, expired: Condition<*>) {
        val task = Runnable { if (!isDisposed && !(expired as Condition<Any?>).value(null)) runReporting(runnable) }
        if (state === ModalityState.any()) {
            anyModality.add(task)
            EventQueue.invokeLater { if (anyModality.remove(task)) task.run() }
        } else {
            EventQueue.invokeLater(task)
        }
    }

    /** Runs, on the EDT, what was queued with ModalityState.any() so far; a modal dialog calls it while it waits. */
    fun runAnyModality() {
        while (true) (anyModality.poll() ?: return).run()
    }

    override fun invokeAndWait(runnable: Runnable) {
        if (isDispatchThread) runnable.run() else EventQueue.invokeAndWait(runnable)
    }

    override fun invokeAndWait(runnable: Runnable, state: ModalityState) = invokeAndWait(runnable)

    override fun executeOnPooledThread(action: Runnable): Future<*> = pool.submit { runReporting(action) }

    override fun <T> executeOnPooledThread(action: Callable<T>): Future<T> = pool.submit(action)

    override fun runWriteAction(action: Runnable) = synchronized(writeLock) { action.run() }

    override fun <T> runWriteAction(computation: Computable<T>): T = synchronized(writeLock) { computation.compute() }

    /**
     * Runs at once and takes no lock; the platform takes the read lock, so it waits while a write
     * action runs.
     */
    override fun runReadAction(action: Runnable) = action.run()

    override fun <T> runReadAction(computation: Computable<T>): T = computation.compute()

    override fun exit() = exit(false, false, false)

    /**
     * All three arguments are ignored, and the exit code is always 0; in the platform, `restart`
     * starts the IDE again and `exitConfirmed` decides whether the user is asked first.
     */
    override fun exit(force: Boolean, exitConfirmed: Boolean, restart: Boolean) {
        shutdownHook()
        exitHandler(0)
    }

    private fun runReporting(r: Runnable) {
        try {
            r.run()
        } catch (t: Throwable) {
            System.err.println("[host] uncaught in ${Thread.currentThread().name}: $t")
            t.printStackTrace()
        }
    }

    override fun dispose() {
        super.dispose()
        pool.shutdownNow()
    }
}
