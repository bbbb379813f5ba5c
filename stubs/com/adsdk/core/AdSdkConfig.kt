// Stand-in for the ad SDK's com.adsdk.core.AdSdkConfig (no registry serves it): the settings the
// app hands to AdSdk.init, built with a Kotlin block. The stand-in SDK shows no ads, so it keeps
// only what someone asks for: the interstitial slot's config (InterstitialBase.getConfig).
package com.adsdk.core

import android.support.annotation.DrawableRes
import android.support.annotation.RawRes
import com.adsdk.core.config.AdConfig

class AdSdkConfig private constructor(builder: Builder) {
    private val interstitialSlotConfig = builder.interstitialSlotConfig

    fun getInterstitialSlotConfig(): AdConfig? = interstitialSlotConfig

    class Builder internal constructor() {
        internal var interstitialSlotConfig: AdConfig? = null

        fun setAppId(value: String) {}
        fun setSdkKey(value: String) {}
        fun setAppSecret(value: String) {}
        fun setAdUnitId(value: String) {}
        fun setAdmobAppId(value: String) {}
        fun setPublisherId(value: String) {}
        fun setPublisherKey(value: String) {}
        fun setMediationAppId(value: String) {}
        fun setMediationAppKey(value: String) {}
        fun setChannel(value: String) {}
        fun setAutoLoad(value: Boolean) {}
        fun setBannerSlotId(id: Int) {}
        fun setBannerSlotConfig(config: AdConfig?) {}
        fun setNativeSlotId(id: Int) {}
        fun setNativeSlotConfig(config: AdConfig?) {}
        fun setInterstitialSlotId(id: Int) {}
        fun setInterstitialSlotConfig(config: AdConfig?) { interstitialSlotConfig = config }
        fun setRewardSlotId(id: Int) {}
        fun setRewardSlotConfig(config: AdConfig?) {}
        fun setPeRawRes(@RawRes id: Int) {}
        fun setSeRawRes(@RawRes id: Int) {}
        fun setGlobalConfig(config: AdConfig?) {}
        fun setLocalConfig(config: AdConfig?) {}
        fun setAppName(value: String) {}
        fun setAppIcon(@DrawableRes id: Int) {}
        fun setSponsoredText(value: String) {}
        fun setAdIcon(@DrawableRes id: Int) {}
    }

    companion object {
        @JvmStatic
        fun create(block: Builder.() -> Unit): AdSdkConfig = AdSdkConfig(Builder().apply(block))
    }
}
