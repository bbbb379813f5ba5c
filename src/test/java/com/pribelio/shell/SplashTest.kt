/*
 * Drives the launcher screen with Robolectric and checks where it routes. splashThenNext builds
 * SplashActivity, lets its timer run and returns the intent it started, and each test follows that
 * intent. The first test takes a fresh install through the offer, the album and home, then
 * launches again; the second launches after a purchase.
 */
package com.pribelio.shell

import android.Manifest
import android.content.Intent
import android.view.View
import com.pribelio.AppPrefs
import com.pribelio.R
import com.pribelio.function.billing.BillingPrefs
import com.pribelio.ui.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The launcher screen routes on after 2 s. */
@RunWith(RobolectricTestRunner::class)
class SplashTest {
    /**
     * Nothing may start by 1900 ms and something must by 2100 ms, which pins the hand-off between
     * the two.
     */
    private fun splashThenNext(): Intent {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idle(1900)
        assertNull(nextStarted())
        idle(200)
        assertTrue(splash.isFinishing)
        return nextStarted()!!
    }

    @Test
    fun firstLaunchOffersPremiumThenTheAlbumWhoseBackLeadsHome() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val billing = open<BillingActivity>(splashThenNext())
        // The trial is counted as soon as the offer opens, before the user closes it.
        assertEquals(1, AppPrefs.AppSettings.getTrialCount())
        billing.findViewById<View>(R.id.billing_close).performClick()
        val album = open<AlbumActivity>(nextStarted()!!)
        assertEquals(1, AppPrefs.AppSettings.getLaunchCount())
        album.onBackPressed()
        assertTrue(album.isFinishing)
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)

        // Second launch: the offer has been shown, so straight to the album.
        assertEquals(AlbumActivity::class.java.name, splashThenNext().component!!.className)
    }

    @Test
    fun purchasedFirstLaunchGoesStraightToTheAlbum() {
        BillingPrefs.setPurchased(true) // the test's own purchase
        assertEquals(AlbumActivity::class.java.name, splashThenNext().component!!.className)
    }
}
