package com.pribelio.shell

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.ads.core.interstitial.InterstitialBase
import com.pribelio.R
import com.pribelio.function.billing.BillingPrefs
import com.pribelio.function.music.SongInfo
import com.pribelio.ui.BillingActivity
import com.pribelio.ui.LocalMusicActivity
import com.pribelio.ui.MainActivity
import com.pribelio.ui.SettingsActivity
import com.pribelio.ui.ShareActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The screens around the editor: billing, settings, share, local music. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun home(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    @Test
    fun billingBuyStaysUnpaidAndCloseReturns() {
        home().findViewById<View>(R.id.iv_billing).performClick()
        val billing = open<BillingActivity>(nextStarted()!!)
        billing.findViewById<View>(R.id.billing_buy).performClick()
        assertEquals(billing.getString(R.string.billing_not_completed), ShadowToast.getTextOfLatestToast())
        assertFalse(BillingPrefs.isPremium())
        assertFalse(billing.isFinishing)
        billing.findViewById<View>(R.id.billing_close).performClick()
        assertTrue(billing.isFinishing)
        assertNull(nextStarted())
    }

    @Test
    fun settingsShowVersionAndPremiumState() {
        home().findViewById<View>(R.id.iv_setting).performClick()
        val settings = open<SettingsActivity>(nextStarted()!!)
        assertEquals(settings.getString(R.string.settings_version, "1.0"),
            settings.findViewById<TextView>(R.id.settings_version).text.toString())
        assertEquals(settings.getString(R.string.settings_premium, settings.getString(R.string.settings_premium_no)),
            settings.findViewById<TextView>(R.id.settings_premium).text.toString())
    }

    @Test
    fun shareOpensTheChooserAndHomeAsksTheInterstitialGate() {
        val editor = home()
        val movie = File(app.filesDir, "movie.mp4").apply { writeBytes(ByteArray(16)) }
        val thumb = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        ShareActivity.share(editor, thumb, movie.path, true)
        val share = open<ShareActivity>(nextStarted()!!)
        assertSame(thumb, (share.findViewById<ImageView>(R.id.share_thumb).drawable as BitmapDrawable).bitmap)
        val chooser = nextStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(Uri.fromFile(movie), send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))

        share.findViewById<View>(R.id.share_home).performClick()
        assertTrue(share.isFinishing)
        val back = nextStarted()!!
        assertEquals(MainActivity::class.java.name, back.component!!.className)
        setInterstitialShows(0)
        home(back)
        assertEquals(1, InterstitialBase.getShowCount())
        setInterstitialShows(0)
    }

    @Test
    fun localMusicListsDeviceSongsAndReturnsThePick() {
        val song = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "tune.mp3")
        song.parentFile!!.mkdirs()
        song.writeBytes(ByteArray(16))
        ShadowMediaMetadataRetriever.addMetadata(song.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000")
        val host = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        LocalMusicActivity.start(host, 4, Bundle().apply { putInt("replace_effect_id", 7) })
        val request = shadowOf(host).nextStartedActivityForResult
        assertEquals(4, request.requestCode)
        val music = open<LocalMusicActivity>(request.intent)
        val list = music.findViewById<ListView>(R.id.local_music_list)
        assertTrue(waitUntil { list.adapter.count == 1 })
        list.performItemClick(null, 0, 0)

        assertEquals(Activity.RESULT_OK, shadowOf(music).resultCode)
        val result = shadowOf(music).resultIntent
        assertEquals(Uri.fromFile(song), result.data)
        val picked = result.getParcelableExtra<SongInfo>(LocalMusicActivity.EXTRA_PICK_DATA)!!
        assertEquals(song.path to 5000L, picked.path to picked.duration)
        assertEquals(7, result.getBundleExtra(LocalMusicActivity.EXTRA_INFO)!!.getInt("replace_effect_id"))
    }
}
