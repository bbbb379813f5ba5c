// Stand-in for the ad SDK's config type (no registry serves it): one ad placement's or the SDK's
// settings, as the app's ad config factory builds them. The stand-in SDK only reads the switch.
package com.adsdk.core.config

class AdConfig @JvmOverloads constructor(name: String, private val enabled: Boolean = true) {
    fun isEnabled(): Boolean = enabled
}
