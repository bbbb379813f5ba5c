/*
 * Keeps one global and one local AdConfig, created with the object and returned as the same
 * instances on every call.
 */
package com.pribelio.function.ad.config

import com.adsdk.core.config.AdConfig

/**
 * Holds the app-wide ad configs (global and local) that the ad SDK is set up with.
 */
object AdConfigHolder {
    private val global = AdConfig("global")
    private val local = AdConfig("local")

    @JvmStatic
    fun getGlobalConfig(): AdConfig = global

    @JvmStatic
    fun getLocalConfig(): AdConfig = local
}
