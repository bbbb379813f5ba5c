// Stand-in for the in-house base library's com.android.absbase.utils.ThreadUtils (no registry
// serves it): posts work to the main thread.
package com.android.absbase.utils

import android.os.SystemClock

object ThreadUtils {
    /** Runs [runnable] on the main looper after [delayMillis]; [token] tags the post so it can be removed with it. */
    @JvmStatic
    fun runOnMain(runnable: Runnable, delayMillis: Long, token: Int) {
        HandlerUtils.MAIN.postAtTime(runnable, token, SystemClock.uptimeMillis() + delayMillis)
    }
}
