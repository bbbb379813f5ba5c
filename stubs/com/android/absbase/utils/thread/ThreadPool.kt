// Stand-in for the in-house base library's com.android.absbase.utils.thread.ThreadPool (no
// registry serves it): a shared pool of worker threads.
package com.android.absbase.utils.thread

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

object ThreadPool {
    private val count = AtomicInteger()

    // Daemon threads, so pending work never keeps the process alive.
    private val executor: ScheduledExecutorService = Executors.newScheduledThreadPool(
        Math.max(2, Runtime.getRuntime().availableProcessors()),
        ThreadFactory { r ->
            Thread(r, "absbase-pool-${count.incrementAndGet()}").apply { isDaemon = true }
        })

    @JvmStatic
    fun postDelayed(task: Runnable, delayMillis: Int) = schedule(task, delayMillis.toLong())

    internal fun schedule(task: Runnable, delayMillis: Long) {
        executor.schedule(task, delayMillis, TimeUnit.MILLISECONDS)
    }
}
