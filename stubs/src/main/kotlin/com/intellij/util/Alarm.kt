// Stand-in for the IntelliJ Platform: runs requests after a delay, on the EDT or a pooled thread, until disposed.
package com.intellij.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class Alarm(private val threadToUse: ThreadToUse, parentDisposable: Disposable?) : Disposable {
    enum class ThreadToUse { SWING_THREAD, POOLED_THREAD }

    private val requests = mutableListOf<ScheduledFuture<*>>()
    @Volatile private var disposed = false

    init {
        if (parentDisposable != null) Disposer.register(parentDisposable, this)
    }

    val isDisposed: Boolean get() = disposed

    fun addRequest(request: Runnable, delayMillis: Int) {
        if (disposed) return
        val future = SCHEDULER.schedule({
            if (disposed) return@schedule
            val app = ApplicationManager.getApplication()
            // Pooled requests go straight to executeOnPooledThread, so two of them may run at
            // once, unlike the platform's Alarm, which runs its pooled requests one at a time.
            if (threadToUse == ThreadToUse.SWING_THREAD) app.invokeLater(request) else app.executeOnPooledThread(request)
        }, delayMillis.toLong(), TimeUnit.MILLISECONDS)
        synchronized(requests) { requests.removeIf { it.isDone }; requests += future }
    }

    fun addRequest(request: Runnable, delayMillis: Long) = addRequest(request, delayMillis.toInt())

    fun cancelAllRequests(): Int = synchronized(requests) {
        val n = requests.count { it.cancel(false) }
        requests.clear()
        n
    }

    override fun dispose() {
        disposed = true
        cancelAllRequests()
    }

    private companion object {
        val SCHEDULER = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "Alarm").apply { isDaemon = true } }
    }
}
