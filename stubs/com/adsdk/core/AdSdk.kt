// Stand-in for the ad SDK's com.adsdk.core.AdSdk (no registry serves it): keeps the config and the
// callback; it loads and shows no ads, reports no config change and so no exception either.
package com.adsdk.core

import android.content.Context
import com.android.absbase.helper.ExceptionObserver

class AdSdk private constructor() {
    @Volatile
    private var config: AdSdkConfig? = null
    @Volatile
    private var callback: AdSdkCallback? = null

    fun setExceptionListener(listener: ExceptionObserver.Listener?) {}

    /** The config given to init, or null before it. */
    fun getConfig(): AdSdkConfig? = config

    companion object {
        private val instance = AdSdk()

        @JvmStatic
        fun init(context: Context, config: AdSdkConfig, callback: AdSdkCallback) {
            instance.config = config
            instance.callback = callback
        }

        @JvmStatic
        fun getInstance(): AdSdk = instance
    }
}
