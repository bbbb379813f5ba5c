// Stand-in for the ad SDK's com.adsdk.core.cache.AdCache (no registry serves it): the cache of
// loaded ads. The stand-in SDK loads none, so the cache is always empty and clear() has nothing to drop.
package com.adsdk.core.cache

class AdCache private constructor() {
    fun clear() {}

    companion object {
        private val instance = AdCache()

        @JvmStatic
        fun getInstance(): AdCache = instance
    }
}
