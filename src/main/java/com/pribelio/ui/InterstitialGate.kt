/*
 * Decides whether an interstitial ad may be shown and, through Builder, either asks for that
 * answer or triggers the ad. Builder.canShow and Builder.show both call evaluate, which requires
 * the config to be absent or enabled and then applies shouldShowAd. show passes that result to
 * performAction, which loads and shows the ad with the builder's callback. The results are plain
 * ints: 1 for show and 0 for skip.
 */
package com.pribelio.ui

import android.content.Context
import android.net.ConnectivityManager
import com.ads.core.interstitial.InterstitialBase
import com.android.absbase.AppContext
import com.android.absbase.utils.TimeUtils
import com.pribelio.AppPrefs

class InterstitialGate : InterstitialBase() {
    companion object {
        /**
         * Returns false when context is null or there is no active network.
         */
        private fun isNetworkAvailable(context: Context?): Boolean {
            return context != null
                    && (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                    .activeNetworkInfo
                    ?.isConnected ?: false
        }

        fun shouldShowAd(context: Context, builder: Builder): Boolean {
            // an enabled builder bypasses all other checks
            if(builder.isEnabled()) return true

            // prepare and release bracket the subscription lookup.
            InterstitialBase.prepare()
            val isSubscribed = InterstitialBase.isSubscribed(context.packageName)
            InterstitialBase.release()

            val openCount = AppPrefs.AppSettings.getLaunchCount()
            val firstOpenTime = AppPrefs.AppSettings.getInstallTime()
            val now = System.currentTimeMillis()

            // Example: with the network up, no subscription and 1 earlier show, this is true. A
            // first launch with no ids on the install day still returns false, but a second launch
            // or any added id makes it true.
            val canShowAd = (isNetworkAvailable(AppContext.get()) && !isSubscribed
                    && InterstitialBase.getShowCount() < 2)
            return canShowAd &&
                    (openCount >= 2 || builder.getIds().size > 0 || !TimeUtils.isSameDay(firstOpenTime, now))
        }

        private fun evaluate(context: Context, builder: Builder): Int {
            val config = InterstitialBase.getConfig()
            // A missing config is treated as enabled.
            if (config == null || config.isEnabled()) {
                if (shouldShowAd(context, builder)) {
                    return getShowResult()
                }
            }

            return getSkipResult()
        }

        private fun performAction(context: Context, result: Int, builder: Builder): Boolean {
            if (result == getShowResult()) {
                InterstitialBase.load(context, AppContext.getChannel(), builder.getCallback())
                InterstitialBase.show()
                return true
            }
            return false
        }

        private fun getShowResult() = 1

        private fun getSkipResult() = 0
    }

    class Builder {
        private var callback: InterstitialBase.AdListener? = null
        private var enabled = false
        private val key = AppContext.getChannel()
        /**
         * Only the count of ids matters: a single entry meets the usage condition in shouldShowAd.
         */
        private val ids = ArrayList<Int>()

        fun isEnabled() = enabled

        fun getCallback() = callback

        fun getIds() = ids

        fun addId(id: Int): Builder {
            ids.add(id)
            return this
        }

        fun setEnabled(enabled: Boolean): Builder {
            this.enabled = enabled
            return this
        }


        /**
         * Runs the same checks as show but neither loads nor displays an ad.
         */
        fun canShow(context: Context): Boolean {
            val result = evaluate(context, this)
            return result != getSkipResult()
        }

        fun show(context: Context): Boolean {
            val result = evaluate(context, this)
            return performAction(context, result, this)
        }
    }
}
