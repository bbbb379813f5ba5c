// Stand-in for the in-house base library's com.android.absbase.utils.TaskRunner (no registry
// serves it): runs a task after a delay on the main thread or on a worker thread.
package com.android.absbase.utils

import com.android.absbase.utils.thread.ThreadPool

object TaskRunner {
    const val THREAD_MAIN = 1
    const val THREAD_BACKGROUND = 2

    @JvmStatic
    fun execute(task: Runnable, delayMillis: Long, threadType: Int) {
        when (threadType) {
            THREAD_MAIN -> HandlerUtils.MAIN.postDelayed(task, delayMillis)
            THREAD_BACKGROUND -> ThreadPool.schedule(task, delayMillis)
            else -> throw IllegalArgumentException("unknown thread type $threadType")
        }
    }
}
