// Stand-in for the in-house base library's com.android.absbase.utils.DebugUtils (no registry
// serves it): whether the app is a debuggable build.
package com.android.absbase.utils

import android.content.pm.ApplicationInfo
import com.android.absbase.App

object DebugUtils {
    @JvmStatic
    fun isDebug(): Boolean =
        (App.getContext().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
}
