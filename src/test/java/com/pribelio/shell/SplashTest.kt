package com.pribelio.shell

import android.Manifest
import android.content.Intent
import com.pribelio.AppPrefs
import com.pribelio.function.billing.BillingPrefs
import com.pribelio.ui.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J8: the launcher screen routes on after 2 s. */
@RunWith(RobolectricTestRunner::class)
class SplashTest {
    private fun splashThenNext(): Intent {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idle(1900)
        assertNull(nextStarted())
        idle(200)
        assertTrue(splash.isFinishing)
        return nextStarted()!!
    }

    @Test
    fun firstLaunchOpensTheAlbumWhoseBackLeadsHome() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val album = open<AlbumActivity>(splashThenNext())
        assertEquals(1, AppPrefs.AppSettings.getLaunchCount())
        album.onBackPressed()
        assertTrue(album.isFinishing)
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun premiumFirstLaunchShowsTheOfferOnceThenTheAlbum() {
        BillingPrefs.setPremium(true) // the test's own purchase
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idle(2000)
        val offer = nextStarted()!!
        assertEquals(BillingActivity::class.java.name, offer.component!!.className)
        assertTrue(splash.isFinishing)

        val billing = open<BillingActivity>(offer)
        assertEquals(1, AppPrefs.AppSettings.getTrialCount())
        billing.onBackPressed()
        assertTrue(billing.isFinishing)
        assertEquals(AlbumActivity::class.java.name, nextStarted()!!.component!!.className)

        // Second launch: the offer has been shown, so straight to the album.
        assertEquals(AlbumActivity::class.java.name, splashThenNext().component!!.className)
    }
}
