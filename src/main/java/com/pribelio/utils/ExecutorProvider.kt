/*
 * Builds one fixed-size pool of daemon worker threads on first use and gives that same pool to
 * every caller.
 */
package com.pribelio.utils

import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * The app-wide worker pool. AppApplication hands it to android.os.AsyncTask, and utils.AsyncTask
 * and AppCleaner run on it too, so background work shares one set of threads.
 */
object ExecutorProvider {
    private val threadCount = AtomicInteger(1)

    private val executor: ThreadPoolExecutor by lazy {
        // The pool gets between 2 and 4 threads: 8 cores give 4, and a single core gives 2.
        val cores = Math.max(2, Math.min(Runtime.getRuntime().availableProcessors(), 4))
        // With an unbounded queue and equal core and maximum sizes, extra work waits in the queue
        // rather than adding threads. Idle threads, core ones included, end after 30 seconds.
        ThreadPoolExecutor(cores, cores, 30L, TimeUnit.SECONDS, LinkedBlockingQueue<Runnable>(),
            ThreadFactory { r ->
                Thread(r, "app-worker-" + threadCount.getAndIncrement()).apply { isDaemon = true }
            }).apply { allowCoreThreadTimeOut(true) }
    }

    @JvmStatic
    fun getExecutor(): Executor = executor
}
