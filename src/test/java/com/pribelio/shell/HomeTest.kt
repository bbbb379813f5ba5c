/*
 * Robolectric tests of MainActivity built through setup. They cover its tiles and the intents they
 * start, the settings and billing screens, the guide view, and the two back presses to exit. They
 * also cover the storage permission request and its outcomes, and the purchase re-check driven by
 * AppSettings.setBillingCheck. Each started intent is taken with nextStarted, and opened with open
 * where the next screen matters. The permission test runs against a stub back end whose guide URL
 * the video must end up playing.
 */
package com.pribelio.shell

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.widget.*
import com.pribelio.R
import com.pribelio.config.AppSettings
import com.pribelio.function.billing.BillingPrefs
import com.pribelio.ui.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

/** The home screen. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val storage = Manifest.permission.WRITE_EXTERNAL_STORAGE

    private fun home(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun tilesOpenTheAlbumWithModeAndFunTypeSettingsAndUnpaidBilling() {
        // With storage granted before home(), the home screen requests no permission, so
        // nextStarted returns the tiles' intents and not a permission dialog.
        shadowOf(app).grantPermissions(storage)
        val main = home()
        // tile -> (mode, funType)
        val tiles = mapOf(R.id.btn_fun_album to (2 to 0), R.id.btn_fun_music to (1 to 1),
            R.id.btn_fun_size to (1 to 2), R.id.ll_fun_edit to (1 to 0))
        for ((id, expected) in tiles) {
            main.findViewById<View>(id).performClick()
            // Each intent is taken here, so the next pass's nextStarted sees only the intent for
            // its own click.
            val intent = nextStarted()!!
            assertEquals(AlbumActivity::class.java.name, intent.component!!.className)
            assertEquals(expected, intent.getIntExtra("mode", -1) to intent.getIntExtra("fun_type", -1))
        }
        main.findViewById<View>(R.id.iv_setting).performClick()
        val settings = open<SettingsActivity>(nextStarted()!!)
        // Nothing is purchased, so the premium line is formatted with the "no" string.
        assertEquals(settings.getString(R.string.settings_premium, settings.getString(R.string.settings_premium_no)),
            settings.findViewById<TextView>(R.id.settings_premium).text.toString())

        // The store answers unpaid: the offer shows; buying stays on it; closing returns.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.iv_billing).visibility)
        main.findViewById<View>(R.id.iv_billing).performClick()
        val billing = open<BillingActivity>(nextStarted()!!)
        billing.findViewById<View>(R.id.billing_buy).performClick()
        assertEquals(billing.getString(R.string.billing_not_completed), ShadowToast.getTextOfLatestToast())
        // One assert covers both: buying neither marked a purchase nor closed the screen.
        assertFalse(BillingPrefs.isPurchased() || billing.isFinishing)
        billing.findViewById<View>(R.id.billing_close).performClick()
        assertTrue(billing.isFinishing)
    }

    @Test
    fun guideShowsAndBackHidesItThenTwoBacksExit() {
        shadowOf(app).grantPermissions(storage)
        val main = home()
        main.findViewById<View>(R.id.iv_explain).performClick()
        // The stub's view takes no id: it is the guide video's parent.
        val guide = main.findViewById<View>(R.id.guide_video).parent as View
        assertEquals(View.VISIBLE, guide.visibility)
        main.findViewById<View>(R.id.guide_close).performClick()
        assertEquals(View.GONE, guide.visibility)
        main.findViewById<View>(R.id.iv_explain).performClick()
        // After the guide is opened again, the first back press only hides it and does not finish
        // the activity.
        main.onBackPressed()
        assertEquals(View.GONE, guide.visibility)
        assertFalse(main.isFinishing)

        // With the guide hidden, a back press only shows the exit toast; the second press
        // finishes.
        main.onBackPressed()
        assertEquals(main.getString(R.string.click_again_to_exit), ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun storageRequestThenSettingsOnRationaleOrFetchOnGrant() {
        // No keys are changed. Only the back end's base URL matters here, because it fixes the
        // guide URL expected later.
        val backend = startBackend {}
        val guideUrl = backend.baseUrl + "/app/files/guide/guide.mp4"
        try {
            val main = home()
            // Storage is not granted, so starting the home screen requests it with request code 2.
            val request = shadowOf(main).lastRequestedPermission
            assertEquals(2, request.requestCode)
            assertTrue(request.requestedPermissions.contains(storage))
            // Discards the dialog's intent so later nextStarted calls see only what the results
            // start.
            nextStarted() // the platform's permission dialog

            // Denied: settings open only when a rationale is due.
            main.onRequestPermissionsResult(2, arrayOf(storage), intArrayOf(PackageManager.PERMISSION_DENIED))
            // A denial with no rationale due starts nothing.
            assertNull(nextStarted())
            shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(storage, true)
            // The same denial with a rationale due opens this app's details page in settings.
            main.onRequestPermissionsResult(2, arrayOf(storage), intArrayOf(PackageManager.PERMISSION_DENIED))
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted()!!.action)

            // Granted: the online config is fetched, and its listener starts the visible guide.
            main.findViewById<View>(R.id.iv_explain).performClick()
            val video = shadowOf(main.findViewById<VideoView>(R.id.guide_video))
            shadowOf(app).grantPermissions(storage)
            main.onRequestPermissionsResult(2, arrayOf(storage), intArrayOf(PackageManager.PERMISSION_GRANTED))
            // The fetch runs off the main thread, so this polls in real time until the video holds
            // the back end's guide URL and is started.
            assertTrue(waitUntil { video.videoURIString == guideUrl && video.currentVideoState == ShadowVideoView.START })

            // The screen going off stops the guide; unlocking plays it again.
            app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
            // idle runs the receiver's main-thread work before the state is read.
            idle()
            assertEquals(ShadowVideoView.STOP, video.currentVideoState)
            app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
            idle()
            assertEquals(ShadowVideoView.START, video.currentVideoState)
            // Back hides the guide and stops its video.
            main.onBackPressed()
            assertEquals(ShadowVideoView.STOP, video.currentVideoState)
        } finally {
            backend.stop()
        }
    }

    @Test
    fun purchasesAreReQueriedOnlyWhenTheConfigAsks() {
        shadowOf(app).grantPermissions(storage)
        // switch, value -> premium after the home screen starts (the store owns nothing)
        for ((check, premiumAfter) in listOf((1 to 0) to false, (1 to -1) to true, (0 to 0) to true)) {
            // Set again on every pass, since an earlier pass may have cleared it.
            BillingPrefs.setPurchased(true) // the test's own purchase
            AppSettings.setBillingCheck(check.first, check.second)
            val main = home()
            assertEquals("$check", premiumAfter, BillingPrefs.isPurchased())
            // The offer follows what was known at start: none to an owner.
            assertEquals(View.GONE, main.findViewById<View>(R.id.iv_billing).visibility)
        }
    }
}
