// Stand-in for the ad SDK's com.adsdk.core.loader.AdLoader (no registry serves it): it shows no
// ad, so show() answers false and the caller runs its own follow-up action.
package com.adsdk.core.loader

import android.app.Activity
import com.adsdk.core.config.AdConfig

class AdLoader {
    /** Names the placement the next show is for; nothing is reported anywhere. */
    fun track(event: String, config: AdConfig) {}

    /** Always false: no ad is shown, so onExit is left for the caller to run. */
    fun show(activity: Activity, onExit: Runnable?): Boolean = false

    fun close() {}
}
