// Stand-in for the ad SDK's com.adsdk.core.AdSdkCallback (no registry serves it).
package com.adsdk.core

interface AdSdkCallback {
    /** The SDK's remote ad config changed; errorCode is null on success. */
    fun onConfigUpdated(pkg: String?, errorCode: Int?)
}
