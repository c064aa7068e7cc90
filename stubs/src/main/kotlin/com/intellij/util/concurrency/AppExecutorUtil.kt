// Stand-in for the IntelliJ Platform: the application's shared scheduled executor.
package com.intellij.util.concurrency

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

object AppExecutorUtil {
    private val scheduled: ScheduledExecutorService = Executors.newScheduledThreadPool(1) { r ->
        Thread(r, "AppScheduledExecutor").apply { isDaemon = true }
    }

    @JvmStatic
    fun getAppScheduledExecutorService(): ScheduledExecutorService = scheduled
}
