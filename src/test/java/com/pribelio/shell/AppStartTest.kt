/*
 * Robolectric tests on the manifest's AppApplication. They check what its start leaves behind and
 * the dependency set-up reached by calling the private initDependencies through reflection. They
 * also cover the background warm-up against a stub back end, the crash handler, and the flags on
 * activities started from the application context. AdSdk's private callback field is read through
 * reflection to tell whether AdSdk.init has run.
 */
package com.pribelio.shell

import android.content.Intent
import com.adsdk.core.AdSdk
import com.android.absbase.App
import com.pribelio.app.AppApplication
import com.pribelio.app.BackgroundTask
import com.pribelio.app.ExceptionHandler
import com.pribelio.function.FunctionInitializer
import com.pribelio.function.online.OnlineConfigManager
import com.pribelio.ui.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The process start from the manifest, and the set-up behind the verification check. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun startStopsAtTheVerificationCheck() {
        // Robolectric builds the manifest's application class, and its start has set App's context
        // to it.
        assertTrue(app is AppApplication)
        assertSame(app, App.getContext())
        // AdSdk.init takes the app as its callback: an onCreate that stopped at verify never got there.
        assertNotSame(app, adSdkCallback())
    }

    @Test
    fun adSdkSetUpHandsOverTheSlotConfigs() {
        // initDependencies is private, so it is looked up and opened through reflection. Calling
        // it makes the app the AdSdk callback, which the start alone does not do.
        AppApplication::class.java.getDeclaredMethod("initDependencies").apply { isAccessible = true }.invoke(app)
        val config = AdSdk.getInstance().getConfig()!!
        assertTrue(config.getInterstitialSlotConfig()!!.isEnabled())
        assertSame(app, adSdkCallback())
    }

    @Test
    fun warmUpLoadsTheOnlineConfigAndPreparesFolders() {
        // config.json gains a key whose value "warm" proves the loaded config came from this back
        // end.
        val backend = startBackend { it.put("t_shell_marker", "warm") }
        try {
            BackgroundTask.run()
            // The asserts straight after BackgroundTask.run() need its config load and folder
            // creation to have finished.
            assertEquals("warm", OnlineConfigManager.getInstance().getConfig()!!.optString("t_shell_marker"))
            assertTrue(File(FunctionInitializer.ONLINE_EFFECT_DIR).isDirectory)
        } finally {
            // Stopped in finally, so a failed assert does not leave the server running.
            backend.stop()
        }
    }

    @Test
    fun crashIsLoggedToFileAndNotClaimed() {
        // The handler returns false, so it does not report the crash as handled, yet the message
        // still reaches files/logs/app.log.
        assertFalse(ExceptionHandler().onUncaughtException(Thread.currentThread(), RuntimeException("t-shell boom")))
        assertTrue(File(app.filesDir, "logs/app.log").readText().contains("t-shell boom"))
    }

    @Test
    fun appContextLaunchesInANewTaskAndBringsAdsToFront() {
        app.startActivity(Intent(app, SettingsActivity::class.java))
        val plain = nextStarted()!!
        // Started from the application context, the intent gains NEW_TASK. A plain activity gets
        // no CLEAR_TOP.
        assertTrue(plain.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals(0, plain.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The ad activity named here by class string also gets CLEAR_TOP.
        app.startActivity(Intent().setClassName(app, "com.google.android.gms.ads.AdActivity"))
        assertTrue(nextStarted()!!.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
    }

    private fun adSdkCallback(): Any? =
        AdSdk::class.java.getDeclaredField("callback").apply { isAccessible = true }.get(AdSdk.getInstance())
}
