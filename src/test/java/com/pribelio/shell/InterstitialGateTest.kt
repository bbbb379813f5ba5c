/*
 * Robolectric test of InterstitialGate's rules. AdSdk is re-initialised with a chosen interstitial
 * slot config, the launch count is advanced through AppPrefs.AppSettings.initialize, and
 * InterstitialBase's process-wide show counter is set through setInterstitialShows. restore runs
 * after each test and resets the counter and the default config, so later tests in the same
 * process start from the defaults.
 */
package com.pribelio.shell

import android.content.Context
import android.net.ConnectivityManager
import com.adsdk.core.AdSdk
import com.adsdk.core.AdSdkCallback
import com.adsdk.core.AdSdkConfig
import com.adsdk.core.config.AdConfig
import com.pribelio.AppPrefs
import com.pribelio.function.ad.config.AdConfigFactory
import com.pribelio.ui.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** When the interstitial may show. */
@RunWith(RobolectricTestRunner::class)
class InterstitialGateTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A callback that does nothing: these tests read only the gate, never config updates.
     */
    private val callback = object : AdSdkCallback {
        override fun onConfigUpdated(pkg: String?, errorCode: Int?) {}
    }

    private fun interstitialConfig(config: AdConfig) =
        AdSdk.init(app, AdSdkConfig.create { setInterstitialSlotConfig(config) }, callback)

    @After
    fun restore() {
        setInterstitialShows(0)
        interstitialConfig(AdConfigFactory.createInterstitialConfig())
    }

    @Test
    fun gateRules() {
        // The same reset as restore, since an earlier test in the process may have changed the
        // counter or the config.
        setInterstitialShows(0)
        interstitialConfig(AdConfigFactory.createInterstitialConfig())
        AppPrefs.AppSettings.initialize() // first launch, installed today
        // On the first launch the gate refuses, but a builder given an id through addId passes.
        assertFalse(InterstitialGate.Builder().canShow(app))
        assertTrue(InterstitialGate.Builder().addId(1).canShow(app))
        AppPrefs.AppSettings.initialize() // second launch
        assertTrue(InterstitialGate.Builder().canShow(app))

        // At most two shows.
        assertTrue(InterstitialGate.Builder().show(app))
        assertTrue(InterstitialGate.Builder().show(app))
        assertFalse(InterstitialGate.Builder().show(app))
        // The counter goes back to 0 so the show limit does not block the network checks below.
        setInterstitialShows(0)

        // No network: no ad, unless the builder is enabled.
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network makes ConnectivityManager report the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertFalse(InterstitialGate.Builder().canShow(app))
        assertTrue(InterstitialGate.Builder().setEnabled(true).canShow(app))

        // A disabled slot config blocks even an enabled builder.
        interstitialConfig(AdConfig("interstitial", false))
        assertFalse(InterstitialGate.Builder().setEnabled(true).canShow(app))
    }
}
