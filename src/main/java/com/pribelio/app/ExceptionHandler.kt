/*
 * Crash callback that AppApplication installs when debug output is on. For an uncaught exception
 * it writes the throwable to the file log and flushes it.
 */
package com.pribelio.app

import android.os.SystemClock
import com.android.absbase.helper.CrashHandler
import com.android.absbase.helper.log.FileLogger

class ExceptionHandler : CrashHandler.Callback {
    override fun onUncaughtException(thread: Thread, throwable: Throwable): Boolean {
        FileLogger.write("Exception", throwable.message, throwable)
        FileLogger.flush()
        // Blocks the crashing thread for half a second after the flush before returning false.
        SystemClock.sleep(500)
        return false
    }

    override fun onExceptionHandled(thread: Thread, throwable: Throwable): Boolean {
        return false
    }

}
