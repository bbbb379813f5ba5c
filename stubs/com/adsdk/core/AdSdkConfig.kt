// Stand-in for the ad SDK's com.adsdk.core.AdSdkConfig (no registry serves it): the settings the
// app hands to AdSdk.init, built with a Kotlin block. The stand-in SDK shows no ads, so it keeps
// the values only for whoever asks for them.
package com.adsdk.core

import android.support.annotation.DrawableRes
import android.support.annotation.RawRes
import com.adsdk.core.config.AdConfig

class AdSdkConfig private constructor(builder: Builder) {
    val appId = builder.appId
    val channel = builder.channel
    val autoLoad = builder.autoLoad
    val appName = builder.appName
    private val slots: Map<Int, AdConfig?> = HashMap(builder.slots)
    private val interstitialSlotId = builder.interstitialSlotId
    val globalConfig = builder.globalConfig
    val localConfig = builder.localConfig

    fun getInterstitialSlotConfig(): AdConfig? = slots[interstitialSlotId]

    class Builder internal constructor() {
        internal var appId = ""
        internal var sdkKey = ""
        internal var appSecret = ""
        internal var adUnitId = ""
        internal var admobAppId = ""
        internal var publisherId = ""
        internal var publisherKey = ""
        internal var mediationAppId = ""
        internal var mediationAppKey = ""
        internal var channel = ""
        internal var autoLoad = false
        internal var bannerSlotId = -1
        internal var nativeSlotId = -1
        internal var interstitialSlotId = -1
        internal var rewardSlotId = -1
        internal val slots = HashMap<Int, AdConfig?>()
        internal var peRawRes = 0
        internal var seRawRes = 0
        internal var globalConfig: AdConfig? = null
        internal var localConfig: AdConfig? = null
        internal var appName = ""
        internal var appIcon = 0
        internal var sponsoredText = ""
        internal var adIcon = 0

        fun setAppId(value: String) { appId = value }
        fun setSdkKey(value: String) { sdkKey = value }
        fun setAppSecret(value: String) { appSecret = value }
        fun setAdUnitId(value: String) { adUnitId = value }
        fun setAdmobAppId(value: String) { admobAppId = value }
        fun setPublisherId(value: String) { publisherId = value }
        fun setPublisherKey(value: String) { publisherKey = value }
        fun setMediationAppId(value: String) { mediationAppId = value }
        fun setMediationAppKey(value: String) { mediationAppKey = value }
        fun setChannel(value: String) { channel = value }
        fun setAutoLoad(value: Boolean) { autoLoad = value }
        fun setBannerSlotId(id: Int) { bannerSlotId = id }
        fun setBannerSlotConfig(config: AdConfig?) { slots[bannerSlotId] = config }
        fun setNativeSlotId(id: Int) { nativeSlotId = id }
        fun setNativeSlotConfig(config: AdConfig?) { slots[nativeSlotId] = config }
        fun setInterstitialSlotId(id: Int) { interstitialSlotId = id }
        fun setInterstitialSlotConfig(config: AdConfig?) { slots[interstitialSlotId] = config }
        fun setRewardSlotId(id: Int) { rewardSlotId = id }
        fun setRewardSlotConfig(config: AdConfig?) { slots[rewardSlotId] = config }
        fun setPeRawRes(@RawRes id: Int) { peRawRes = id }
        fun setSeRawRes(@RawRes id: Int) { seRawRes = id }
        fun setGlobalConfig(config: AdConfig?) { globalConfig = config }
        fun setLocalConfig(config: AdConfig?) { localConfig = config }
        fun setAppName(value: String) { appName = value }
        fun setAppIcon(@DrawableRes id: Int) { appIcon = id }
        fun setSponsoredText(value: String) { sponsoredText = value }
        fun setAdIcon(@DrawableRes id: Int) { adIcon = id }
    }

    companion object {
        @JvmStatic
        fun create(block: Builder.() -> Unit): AdSdkConfig = AdSdkConfig(Builder().apply(block))
    }
}
