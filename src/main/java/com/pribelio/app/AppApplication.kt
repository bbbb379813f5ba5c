/*
 * Application entry point that sets up the process in two stages. attachBaseContext installs
 * MultiDex and starts the keep-alive daemon. onCreate then registers the global context and stops
 * early in LeakCanary's analyzer process or when AppUtils.verify throws. Otherwise it configures
 * logging, analytics, the AsyncTask executor, the Sketch memory cache and the ad SDK, and from the
 * main process only it posts delayed background work. Debug helpers depend on showDebug, which is
 * true when DebugUtils or AdDebug reports debug, and memory callbacks and activity removal hand
 * off to AppCleaner and the ad cache.
 */
package com.pribelio.app

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.StrictMode
import android.support.multidex.MultiDex
import butterknife.ButterKnife
import com.adsdk.core.AdDebug
import com.adsdk.core.AdSdk
import com.adsdk.core.AdSdkCallback
import com.adsdk.core.AdSdkConfig
import com.adsdk.core.cache.AdCache
import com.android.absbase.App
import com.android.absbase.daemon.AdditionalInterface
import com.android.absbase.helper.CrashHandler
import com.android.absbase.helper.DevTools
import com.android.absbase.helper.log.ErrorLogger
import com.android.absbase.helper.log.LogSettings
import com.android.absbase.ui.BaseApplication
import com.android.absbase.utils.AppUtils
import com.android.absbase.utils.DebugUtils
import com.android.absbase.utils.ScreenUtils
import com.android.absbase.utils.thread.ThreadPool
import com.keepalive.core.DaemonClient
import com.squareup.leakcanary.LeakCanary
import com.stat.core.StatAgent
import com.pribelio.R
import com.pribelio.function.ad.config.AdConfigHolder
import com.pribelio.function.ad.config.AdConfigFactory
import com.pribelio.utils.AppCleaner
import com.pribelio.utils.ExecutorProvider
import me.panpf.sketch.Sketch
import me.panpf.sketch.cache.LruMemoryCache
import java.util.concurrent.Executor

class AppApplication : BaseApplication(), AdSdkCallback {

    private val crashListener = CrashListener()

    companion object {
        private var instance: AppApplication? = null
        private val TAG = AppApplication::class.java.name
        // Delay in milliseconds before BackgroundTask runs after onCreate.
        private var delayMillis = 2000
    }

    override fun onCreate() {
        super.onCreate()
        // Must come first: later steps such as AppUtils.verify, the image cache and BackgroundTask
        // read App.getContext().
        App.setContext(this)

        // LeakCanary's heap analysis runs in its own process; returning here skips all app setup
        // there.
        if (LeakCanary.isInAnalyzerProcess(this)) return

        // A RuntimeException from verify aborts the rest of onCreate, so nothing below is
        // initialised.
        try {
            AppUtils.verify(App.getContext())
        } catch (ignored: RuntimeException) {
            return
        }

        val showDebug = DebugUtils.isDebug() || AdDebug.isEnabled()

        if (showDebug) {
            LogSettings.setDebug(true)
            initHelpers()
        }

        ButterKnife.setDebug(showDebug)
        LeakCanary.install(this)
        StatAgent.setDebug(showDebug)
        StatAgent.init(this, 1, "YOUR_ANALYTICS_KEY", true, showDebug, true)
        StatAgent.init(this, 2, "", true, showDebug, true)

        // Routes AsyncTask's default executor to the app's shared executor.
        try {
            // setDefaultExecutor is looked up by reflection; if the lookup or call fails, the
            // exception is printed and AsyncTask keeps its own default. The receiver argument is
            // ignored for a static method.
            Class.forName("android.os.AsyncTask").getMethod("setDefaultExecutor",
                Executor::class.java).invoke(AsyncTask::class.java, ExecutorProvider.getExecutor())
        } catch (e: Exception) {
            e.printStackTrace()
        }

        initImageCache()
        initDependencies()

        // Secondary processes of the app skip the delayed startup work.
        if (App.isMainProcess()) {
            startBackgroundTasks()
        }

        setupStrictMode()
    }

    /**
     * Only called when showDebug is true; installs the dev tools and a crash handler whose
     * callback is ExceptionHandler.
     */
    private fun initHelpers() {
        DevTools.getInstance().init(this)
        CrashHandler.getInstance(this).install()
        CrashHandler.getInstance(this).addCallback(ExceptionHandler())
    }

    private fun initDependencies() {
        // Slot ids pair with their matching factory configs: banner 5, native 2, interstitial 1,
        // reward 3.
        val adSdkConfig = AdSdkConfig.create {
            setAppId("")
            setSdkKey("YOUR_SDK_KEY")
            setAppSecret("")
            setAdUnitId("YOUR_AD_UNIT_ID")
            setAdmobAppId("YOUR_ADMOB_APP_ID")
            setPublisherId("")
            setPublisherKey("")
            setMediationAppId("YOUR_MEDIATION_APP_ID")
            setMediationAppKey("YOUR_MEDIATION_APP_KEY")
            setChannel("")
            setAutoLoad(true)
            setBannerSlotId(5)
            setBannerSlotConfig(AdConfigFactory.createBannerConfig())
            setNativeSlotId(2)
            setNativeSlotConfig(AdConfigFactory.createNativeConfig())
            setInterstitialSlotId(1)
            setInterstitialSlotConfig(AdConfigFactory.createInterstitialConfig())
            setRewardSlotId(3)
            setRewardSlotConfig(AdConfigFactory.createRewardConfig())
            setPeRawRes(R.raw.pe)
            setSeRawRes(R.raw.se)
            setGlobalConfig(AdConfigHolder.getGlobalConfig())
            setLocalConfig(AdConfigHolder.getLocalConfig())
            setAppName(getString(R.string.app_name))
            setAppIcon(R.mipmap.ic_launcher)
            setSponsoredText("Sponsored")
            setAdIcon(R.drawable.sc_ad_icon)
        }

        // Passing this registers the application as the AdSdkCallback, so the SDK reports config
        // updates through onConfigUpdated.
        AdSdk.init(this, adSdkConfig, this)
        AdSdk.getInstance().setExceptionListener(crashListener)

        // Called once directly and again on every config update, so it must tolerate repeated
        // calls.
        onDependenciesReady()
    }

    /**
     * Both arguments are ignored; every update triggers onDependenciesReady.
     */
    override fun onConfigUpdated(pkg: String?, errorCode: Int?) {
        onDependenciesReady()
    }

    private fun onDependenciesReady() {}

    private fun startBackgroundTasks() {
        ThreadPool.postDelayed(BackgroundTask, delayMillis)
    }

    override fun attachBaseContext(base: Context) {
        instance = this
        // MultiDex.install follows super so it runs with the base context attached.
        super.attachBaseContext(base)
        MultiDex.install(this)
        onAttachHook()

        try {
            // The daemon receives AdditionalSetup's class name; any start failure is printed and
            // does not stop attachment.
            DaemonClient.start(base, packageName, AdditionalSetup::class.java.name)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        // The ad cache is cleared before AppCleaner handles the low-memory event.
        AdCache.getInstance().clear()
        AppCleaner.onLowMemory()
    }

    override fun startActivity(intent: Intent?) {
        // The application context needs NEW_TASK; ad activities are also brought to the front.
        intent?.let {
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val component: ComponentName? = it.component
            if (component != null && "com.google.android.gms.ads.AdActivity" == component.className) {
                it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
        }
        // Any exception from the launch is printed and swallowed, so callers never see a failed
        // start.
        try {
            super.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    class AdditionalSetup : AdditionalInterface {
        override fun checkAdditional(context: Context) {
        }

        override fun additional(context: Context) {
        }
    }

    private fun onAttachHook() {}

    override fun onActivityAdded(activity: Activity) {
        super.onActivityAdded(activity)
    }

    override fun onActivityRemoved(activity: Activity) {
        super.onActivityRemoved(activity)
        // Resources are released only when the removal leaves the app in the background.
        if (App.isAppInBackground()) {
            AppCleaner.release()
        }
    }

    private fun initImageCache() {
        try {
            // For a 1080x1920 screen: 2,073,600 pixels × 4 × 2 = 16,588,800, the size handed to
            // LruMemoryCache.
            val screenPixels = ScreenUtils.getScreenWidth() * ScreenUtils.getScreenHeight()
            val maxMemoryCacheSize = screenPixels * 4 * 2
            Sketch.with(App.getContext()).configuration
                .setMemoryCache(LruMemoryCache(App.getContext(), maxMemoryCacheSize))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Installs an empty VM policy so that file URI exposure is not reported.
    private fun setupStrictMode() {
        try {
            val builder = StrictMode.VmPolicy.Builder()
            StrictMode.setVmPolicy(builder.build())
            builder.detectFileUriExposure()
        } catch (e: Exception) {
            // Recomputed here because showDebug in onCreate is a local value.
            val showDebug = AdDebug.isEnabled() || DebugUtils.isDebug()
            if (showDebug) ErrorLogger.log(e)
        }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        AppCleaner.onTrimMemory(level)
    }
}
