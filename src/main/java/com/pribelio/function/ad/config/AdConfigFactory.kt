/*
 * Creates an AdConfig for one ad slot, keyed by the slot's name. Each call returns a new instance,
 * so callers never share one.
 */
package com.pribelio.function.ad.config

import com.adsdk.core.config.AdConfig

/**
 * Builds the per-slot ad configs that AppApplication hands to the ad SDK; the editor's save
 * interstitial uses the interstitial one.
 */
object AdConfigFactory {
    @JvmStatic
    fun createBannerConfig(): AdConfig = AdConfig("banner")

    @JvmStatic
    fun createNativeConfig(): AdConfig = AdConfig("native")

    @JvmStatic
    fun createInterstitialConfig(): AdConfig = AdConfig("interstitial")

    @JvmStatic
    fun createRewardConfig(): AdConfig = AdConfig("reward")
}
