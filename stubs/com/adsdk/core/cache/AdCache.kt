// Stand-in for the ad SDK's com.adsdk.core.cache.AdCache (no registry serves it): the cache of
// loaded ads. The stand-in SDK loads none, so it holds whatever was put in it and clear() drops it.
package com.adsdk.core.cache

import java.util.concurrent.ConcurrentHashMap

class AdCache private constructor() {
    private val ads = ConcurrentHashMap<String, Any>()

    fun clear() {
        ads.clear()
    }

    companion object {
        private val instance = AdCache()

        @JvmStatic
        fun getInstance(): AdCache = instance
    }
}
