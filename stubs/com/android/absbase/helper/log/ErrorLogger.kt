// Stand-in for the in-house base library's com.android.absbase.helper.log.ErrorLogger (no
// registry serves it): logs a caught error with its stack trace.
package com.android.absbase.helper.log

import android.util.Log

object ErrorLogger {
    private const val TAG = "ErrorLogger"

    @JvmStatic
    fun log(throwable: Throwable) {
        Log.e(TAG, throwable.toString(), throwable)
    }
}
