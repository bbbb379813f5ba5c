// Stand-in for the in-house base library's com.android.absbase.helper.log.LogHelper (no registry
// serves it): debug log lines, written only while LogSettings says debug.
package com.android.absbase.helper.log

import android.util.Log

object LogHelper {
    @JvmStatic
    fun log(tag: String, msg: String) {
        if (LogSettings.isDebug()) Log.d(tag, msg)
    }
}
