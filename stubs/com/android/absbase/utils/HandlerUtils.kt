// Stand-in for the in-house base library's com.android.absbase.utils.HandlerUtils (no registry
// serves it): shared handlers.
package com.android.absbase.utils

import android.os.Handler
import android.os.Looper

object HandlerUtils {
    @JvmField
    val MAIN: Handler = Handler(Looper.getMainLooper())
}
