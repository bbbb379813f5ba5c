package com.pribelio.scratchmerge

import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import com.pribelio.R
import com.pribelio.function.TimedCache
import com.pribelio.ui.VideoEditorActivity
import com.pribelio.ui.bean.ThumbnailBean
import com.pribelio.utils.EffectTypeIds
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream

// Scratch smoke test for the merged editor (removed before hand-off).
@RunWith(RobolectricTestRunner::class)
class MergeScratchTest {
    private fun idle() { for (i in 0 until 30) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }

    private fun open(funType: Int): VideoEditorActivity {
        val app = RuntimeEnvironment.getApplication()
        val photo = File(app.filesDir, "p.png")
        FileOutputStream(photo).use { Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val list = arrayListOf(ThumbnailBean(photo.path, EffectTypeIds.EffectType.photoType(), 0L))
        TimedCache.put("k", list, 60000L)
        val intent = Intent(app, VideoEditorActivity::class.java).putExtra("pick_data_temp_storage_key", "k").putExtra("fun_type", funType)
        val a = Robolectric.buildActivity(VideoEditorActivity::class.java, intent).setup().get()
        idle()
        return a
    }

    @Test
    fun open0AndButtons() {
        val a = open(0)
        val mgr = VideoEditorActivity.getVideoEditorManager(a)
        println("effects=" + mgr.getEffects().size + " dur=" + mgr.timeline.duration)
        assertTrue(mgr.getEffects().isNotEmpty())
        a.findViewById<View>(R.id.iv_play).performClick(); idle()
        a.findViewById<View>(R.id.iv_play).performClick(); idle()
        a.findViewById<View>(R.id.iv_full_screen).performClick(); idle()
        assertEquals(View.GONE, a.findViewById<View>(R.id.title_panel).visibility)
        a.findViewById<View>(R.id.iv_full_screen).performClick(); idle()
        // main row items: music, format, text, sticker, trim
        val row = a.findViewById<android.view.ViewGroup>(R.id.bottom_fun_layout)
        println("main row children=" + row.childCount)
        for (i in 0 until 5) {
            val r = a.findViewById<android.view.ViewGroup>(R.id.bottom_fun_layout)
            if (i >= r.childCount) break
            r.getChildAt(i).performClick(); idle()
            println("clicked $i second=" + a.findViewById<android.view.ViewGroup>(R.id.bottom_fun_second_layout).childCount)
            a.findViewById<View>(R.id.bottom_tab_item_back).performClick(); idle()
        }
        a.findViewById<View>(R.id.iv_revert).performClick(); idle()
        a.findViewById<View>(R.id.save).performClick(); idle()
    }

    private fun row(a: VideoEditorActivity, id: Int) = a.findViewById<android.view.ViewGroup>(id)

    @Test
    fun textThemeSave() {
        val a = open(0)
        val mgr = VideoEditorActivity.getVideoEditorManager(a)
        // theme bar
        row(a, R.id.bottom_fun_layout).getChildAt(0).performClick(); idle()
        println("theme items=" + row(a, R.id.bottom_fun_second_layout).childCount)
        if (row(a, R.id.bottom_fun_second_layout).childCount > 1) { row(a, R.id.bottom_fun_second_layout).getChildAt(1).performClick(); idle() }
        println("theme plugin=" + mgr.themeEffect().plugin)
        a.findViewById<View>(R.id.bottom_tab_item_back).performClick(); idle()
        // text
        row(a, R.id.bottom_fun_layout).getChildAt(3).performClick(); idle()
        println("after text effects=" + mgr.getEffects().size + " mainrow=" + row(a, R.id.bottom_fun_layout).childCount + " canRevert=" + mgr.canRevert())
        row(a, R.id.bottom_fun_layout).getChildAt(2).performClick(); idle() // colour
        println("colour row=" + row(a, R.id.bottom_fun_layout).childCount)
        row(a, R.id.bottom_fun_layout).getChildAt(3).performClick(); idle()
        a.findViewById<View>(R.id.bottom_tab_item_back).performClick(); idle()
        row(a, R.id.bottom_fun_layout).getChildAt(3).performClick(); idle() // opacity
        a.findViewById<View>(R.id.bottom_tab_item_back).performClick(); idle()
        row(a, R.id.bottom_fun_layout).getChildAt(1).performClick(); idle() // font
        println("fonts=" + row(a, R.id.bottom_fun_second_layout).childCount)
        a.findViewById<View>(R.id.bottom_tab_item_back).performClick(); idle()
        a.findViewById<View>(R.id.iv_revert).performClick(); idle()
        println("after undo canRestore=" + mgr.canRestore())
        a.findViewById<View>(R.id.iv_restore).performClick(); idle()
        a.findViewById<View>(R.id.bottom_tab_item_back).performClick(); idle()
        a.findViewById<View>(R.id.save).performClick(); idle()
        val d = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        println("dialog=" + d)
        d?.findViewById<View>(R.id.quality_low)?.performClick()
        for (i in 0 until 40) { idle(); if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null) break }
        println("saving=" + a.findViewById<View?>(R.id.saving_view) + " files=" + java.util.Arrays.toString(RuntimeEnvironment.getApplication().getExternalFilesDir(null)?.listFiles()))
        println("next=" + shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    @Test
    fun open1() { open(1) }

    @Test
    fun open2() { open(2) }
}
