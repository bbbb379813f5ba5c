// Stand-in for the in-house base library's com.android.absbase.helper.ExceptionObserver (no
// registry serves it): the listener type that SDKs report the exceptions of their own work to.
package com.android.absbase.helper

class ExceptionObserver {
    interface Listener {
        /** True if the listener takes the exception, so the reporter does not rethrow it. */
        fun shouldConsume(thread: Thread, error: Throwable): Boolean

        fun onException(thread: Thread, error: Throwable)
    }
}
