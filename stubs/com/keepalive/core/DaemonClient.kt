// Stand-in for the keep-alive SDK's com.keepalive.core.DaemonClient (no registry serves it): the
// daemon starts nothing. It only checks that the hook class it would load exists and implements
// AdditionalInterface, so a wrong name still fails as it would with the real daemon.
package com.keepalive.core

import android.content.Context
import com.android.absbase.daemon.AdditionalInterface

object DaemonClient {
    @JvmStatic
    fun start(context: Context, packageName: String, additionalClassName: String) {
        val hook = Class.forName(additionalClassName, false, context.classLoader)
        require(AdditionalInterface::class.java.isAssignableFrom(hook)) {
            "$additionalClassName does not implement AdditionalInterface"
        }
    }
}
