package com.pribelio.scratchshell

import android.content.Intent
import android.graphics.Bitmap
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.GridView
import com.pribelio.R
import com.pribelio.function.TimedCache
import com.pribelio.function.billing.BillingPrefs
import com.pribelio.ui.*
import com.pribelio.ui.bean.ThumbnailBean
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
class ShellScratchTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun albumPicksAndHandsToEditor() {
        val dcim = File(Environment.getExternalStorageDirectory(), "DCIM/Camera")
        dcim.mkdirs()
        val photo = File(dcim, "a.png")
        FileOutputStream(photo).use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        File(dcim, "b.mp4").writeBytes(ByteArray(10))
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        val intent = Intent(app, AlbumActivity::class.java).putExtra("mode", 2).putExtra("fun_type", 1).putExtra("entry", false)
        val activity = Robolectric.buildActivity(AlbumActivity::class.java, intent).setup().get()
        for (i in 0 until 50) { Thread.sleep(20); idle() }
        val c = app.contentResolver.query(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)
        println("cursor: $c ${c?.count} ext=${Environment.getExternalStorageDirectory()} exists=${photo.exists()}")
        val grid = activity.findViewById<GridView>(R.id.album_grid)
        assertEquals(1, grid.adapter.count)
        grid.performItemClick(null, 0, 0)
        assertTrue(activity.findViewById<View>(R.id.album_preview).isEnabled)
        activity.findViewById<View>(R.id.album_preview).performClick()
        idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.album_pager).visibility)
        activity.onBackPressed()
        activity.findViewById<View>(R.id.album_next).performClick()
        val next = shadowOf(app).nextStartedActivity
        assertEquals(VideoEditorActivity::class.java.name, next.component?.className)
        val key = next.getStringExtra("pick_data_temp_storage_key")!!
        assertEquals(1, next.getIntExtra("fun_type", -1))
        @Suppress("UNCHECKED_CAST")
        val picked = TimedCache.take(key) as ArrayList<ThumbnailBean>
        assertEquals(photo.path, picked[0].path)
    }

    @Test
    fun mainScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        activity.findViewById<View>(R.id.iv_explain).performClick()
        assertNotNull(activity.findViewById<View>(R.id.guide_close))
        activity.onBackPressed()
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        activity.findViewById<View>(R.id.btn_fun_music).performClick()
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        println("main next: $next ${next?.extras}")
    }

    @Test
    fun billingUnpaid() {
        val activity = Robolectric.buildActivity(BillingActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.billing_buy).performClick()
        assertFalse(BillingPrefs.isPremium())
        assertEquals("The purchase did not go through", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun shareAndSettings() {
        val f = File(RuntimeEnvironment.getApplication().cacheDir, "x.mp4"); f.writeBytes(ByteArray(4))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShareActivity.share(main, null, f.path, true)
        val i = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val share = Robolectric.buildActivity(ShareActivity::class.java, i).setup().get()
        val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        SettingsActivity.start(main)
        val s = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        Robolectric.buildActivity(SettingsActivity::class.java, s).setup()
        Robolectric.buildActivity(LocalMusicActivity::class.java).setup()
    }
}
