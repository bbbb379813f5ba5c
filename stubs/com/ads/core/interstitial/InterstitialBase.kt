// Stand-in for the ad layer's com.ads.core.interstitial.InterstitialBase (no registry serves it):
// it shows no interstitial. The subscription lookup answers "not subscribed" (unpaid), and
// getShowCount counts the shows that were asked for.
package com.ads.core.interstitial

import android.content.Context
import com.adsdk.core.AdSdk
import com.adsdk.core.config.AdConfig
import java.util.concurrent.atomic.AtomicInteger

open class InterstitialBase {

    /** Ad callbacks; the stand-in never loads an ad, so it never calls them. */
    interface AdListener

    companion object {
        private val showCount = AtomicInteger()

        /** Opens the subscription lookup; isSubscribed is meant to be called between this and release. */
        @JvmStatic
        fun prepare() {}

        /** No billing service is reachable, so no subscription is ever found. */
        @JvmStatic
        fun isSubscribed(packageName: String): Boolean = false

        @JvmStatic
        fun release() {}

        @JvmStatic
        fun getShowCount(): Int = showCount.get()

        /** The interstitial slot's config given to AdSdk.init, or null before that. */
        @JvmStatic
        fun getConfig(): AdConfig? = AdSdk.getInstance().getConfig()?.getInterstitialSlotConfig()

        /** Loads nothing, so the listener is never called. */
        @JvmStatic
        fun load(context: Context, channel: String, listener: AdListener?) {}

        /** Counts the request; no ad is displayed. */
        @JvmStatic
        fun show() {
            showCount.incrementAndGet()
        }
    }
}
