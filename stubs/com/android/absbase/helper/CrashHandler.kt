// Stand-in for the in-house base library's com.android.absbase.helper.CrashHandler (no registry
// serves it): an uncaught-exception handler that tells its callbacks first and then chains to the
// handler that was installed before it.
package com.android.absbase.helper

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList

class CrashHandler private constructor() : Thread.UncaughtExceptionHandler {

    interface Callback {
        /** Returning true claims the crash, so it is not passed on to the previous handler. */
        fun onUncaughtException(thread: Thread, throwable: Throwable): Boolean

        /** Called after a callback claimed the crash; returning true stops telling the others. */
        fun onExceptionHandled(thread: Thread, throwable: Throwable): Boolean
    }

    private val callbacks = CopyOnWriteArrayList<Callback>()
    private var previous: Thread.UncaughtExceptionHandler? = null
    private var installed = false

    @Synchronized
    fun install() {
        // A second install would make the handler chain to itself.
        if (installed) return
        previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(this)
        installed = true
    }

    fun addCallback(callback: Callback) {
        if (!callbacks.contains(callback)) callbacks.add(callback)
    }

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        // Every callback sees the crash, even after one has claimed it.
        var claimed = false
        for (callback in callbacks) {
            claimed = callback.onUncaughtException(thread, throwable) || claimed
        }
        if (claimed) {
            for (callback in callbacks) {
                if (callback.onExceptionHandled(thread, throwable)) break
            }
            return
        }
        previous?.uncaughtException(thread, throwable)
    }

    companion object {
        @Volatile
        private var instance: CrashHandler? = null

        @JvmStatic
        fun getInstance(context: Context): CrashHandler {
            return instance ?: synchronized(this) {
                instance ?: CrashHandler().also { instance = it }
            }
        }
    }
}
