// Stand-in for the ad SDK's com.adsdk.core.AdDebug (no registry serves it): the SDK's own debug
// switch, read from the system property "adsdk.debug" (off unless set).
package com.adsdk.core

object AdDebug {
    @JvmStatic
    fun isEnabled(): Boolean = java.lang.Boolean.getBoolean("adsdk.debug")
}
