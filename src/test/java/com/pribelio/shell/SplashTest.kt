package com.pribelio.shell

import com.pribelio.AppPrefs
import com.pribelio.function.billing.BillingPrefs
import com.pribelio.ui.AlbumActivity
import com.pribelio.ui.BillingActivity
import com.pribelio.ui.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** J8: the launcher screen routes on after 2 s. */
@RunWith(RobolectricTestRunner::class)
class SplashTest {
    private fun splashThenNext(): String {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idle(1900)
        assertNull(nextStarted())
        idle(200)
        assertTrue(splash.isFinishing)
        return nextStarted()!!.component!!.className
    }

    @Test
    fun firstLaunchOpensTheAlbumAsEntry() {
        assertEquals(AlbumActivity::class.java.name, splashThenNext())
        assertEquals(1, AppPrefs.AppSettings.getLaunchCount())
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
        assertEquals(AlbumActivity::class.java.name, splashThenNext())
    }
}
