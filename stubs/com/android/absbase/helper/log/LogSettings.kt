// Stand-in for the in-house base library's com.android.absbase.helper.log.LogSettings (no
// registry serves it): the switch for the library's debug logging.
package com.android.absbase.helper.log

import com.android.absbase.utils.DebugUtils

object LogSettings {
    @Volatile
    private var debug: Boolean? = null

    @JvmStatic
    fun setDebug(debug: Boolean) {
        this.debug = debug
    }

    /** Until set, follows the build's debuggable flag. */
    @JvmStatic
    fun isDebug(): Boolean = debug ?: DebugUtils.isDebug()
}
