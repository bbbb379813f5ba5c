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
    private fun idle() { for (i in 0 until 30) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)) } }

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
        val f = VideoEditorActivity::class.java.getDeclaredField("savingView"); f.isAccessible = true
        println("savingViewField=" + f.get(a) + " exportFile=" + com.pribelio.utils.FileUtils.getExportFile(a, 3, false))
        println("movies=" + java.util.Arrays.toString(com.pribelio.utils.FileUtils.getExportFile(a, 3, false)?.parentFile?.listFiles()))
        println("next=" + shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    @Test
    fun stickerFrameMusicClips() {
        val a = open(0)
        val mgr = VideoEditorActivity.getVideoEditorManager(a)
        row(a, R.id.bottom_fun_layout).getChildAt(4).performClick(); idle()
        println("packs=" + row(a, R.id.bottom_fun_layout).childCount + " stickers=" + row(a, R.id.bottom_fun_second_layout).childCount)
        if (row(a, R.id.bottom_fun_second_layout).childCount > 0) { row(a, R.id.bottom_fun_second_layout).getChildAt(0).performClick(); idle() }
        println("after sticker effects=" + mgr.getEffects().size)
        a.findViewById<View>(R.id.bottom_tab_item_back).performClick(); idle()
        row(a, R.id.bottom_fun_layout).getChildAt(2).performClick(); idle()
        println("ratios=" + row(a, R.id.bottom_fun_second_layout).childCount)
        row(a, R.id.bottom_fun_second_layout).getChildAt(1).performClick(); idle()
        a.findViewById<View>(R.id.bottom_tab_item_left_2).performClick(); idle()
        a.findViewById<View>(R.id.bottom_tab_item_back).performClick(); idle()
        // music
        row(a, R.id.bottom_fun_layout).getChildAt(1).performClick(); idle()
        println("music items=" + row(a, R.id.bottom_fun_second_layout).childCount)
        row(a, R.id.bottom_fun_second_layout).getChildAt(0).performClick(); idle()
        val started = shadowOf(a).nextStartedActivityForResult
        println("music picker=" + started?.intent)
        a.findViewById<View>(R.id.bottom_tab_item_back).performClick(); idle()
        // clips
        row(a, R.id.bottom_fun_layout).getChildAt(5).performClick(); idle()
        println("clip list=" + row(a, R.id.bottom_fun_second_layout).childCount)
        val list = row(a, R.id.bottom_fun_second_layout).getChildAt(0) as? android.view.ViewGroup
        println("list children=" + list?.childCount)
        ((list?.getChildAt(0) as? android.view.ViewGroup)?.getChildAt(0))?.performClick(); idle()
        println("second after select=" + row(a, R.id.bottom_fun_second_layout).childCount + " r2vis=" + a.findViewById<View>(R.id.bottom_tab_item_right_2).visibility)
        a.findViewById<View>(R.id.bottom_tab_item_right_2).performClick(); idle()
        println("trim second=" + row(a, R.id.bottom_fun_second_layout).childCount + " main=" + row(a, R.id.bottom_fun_layout).childCount)
        a.findViewById<View>(R.id.bottom_tab_item_back).performClick(); idle()
        a.findViewById<View>(R.id.bottom_tab_item_right_1).performClick(); idle()
        val dlg = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        println("dialog=" + dlg)
        dlg?.window?.findViewById<View>(R.id.btn_ok)?.performClick(); idle()
        println("after delete effects=" + mgr.getEffects().size)
        a.findViewById<View>(R.id.bottom_tab_item_back).performClick(); idle()
    }

    @Test
    fun results() {
        val a = open(0)
        val mgr = VideoEditorActivity.getVideoEditorManager(a)
        val app = RuntimeEnvironment.getApplication()
        val photo = File(app.filesDir, "q.png")
        FileOutputStream(photo).use { Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        a.openAlbumPicker()
        val req = shadowOf(a).nextStartedActivityForResult
        println("album=" + req?.intent + " code=" + req?.requestCode)
        val data = Intent().putParcelableArrayListExtra("picked_data", arrayListOf(ThumbnailBean(photo.path, EffectTypeIds.EffectType.photoType(), 0L)))
        shadowOf(a).receiveResult(req.intent, android.app.Activity.RESULT_OK, data); idle()
        println("after add effects=" + mgr.getEffects().size + " dur=" + mgr.timeline.duration)
        val wav = File(app.filesDir, "s.wav"); wav.writeBytes(ByteArray(0))
        val song = com.pribelio.function.music.SongInfo(wav.path, "s", 4000L)
        row(a, R.id.bottom_fun_layout).getChildAt(1).performClick(); idle()
        row(a, R.id.bottom_fun_second_layout).getChildAt(0).performClick(); idle()
        val m = shadowOf(a).nextStartedActivityForResult.intent
        shadowOf(a).receiveResult(m, android.app.Activity.RESULT_OK, Intent().putExtra("pick_data", song)); 
        println("music audio=" + mgr.audioTimeline.effects.size + " main=" + row(a, R.id.bottom_fun_layout).childCount)
    }

    @Test
    fun onlineTheme() {
        val backend = com.pribelio.backend.LocalBackend(File("stubs/backend-data")).start()
        backend.pointApiUrls()
        try {
            com.pribelio.function.online.OnlineConfigManager.getInstance().refresh()
            idle()
            com.pribelio.function.FunctionInitializer.init()
            for (it in com.pribelio.function.overlay.OverlayManager.getOnlineItems()) {
                File(it.localPath).parentFile?.mkdirs()
                File("stubs/backend-data/files/theme/demo_theme.apk").copyTo(File(it.localPath), true)
                println("placed " + it.localPath + " downloaded=" + it.isDownloaded)
            }
            val a = open(0)
            val mgr = VideoEditorActivity.getVideoEditorManager(a)
            row(a, R.id.bottom_fun_layout).getChildAt(0).performClick(); idle()
            val n = row(a, R.id.bottom_fun_second_layout).childCount
            println("theme items=" + n)
            row(a, R.id.bottom_fun_second_layout).getChildAt(n - 1).performClick()
            for (i in 0 until 40) { idle(); if (mgr.themeEffect().plugin != null) break }
            println("theme plugin=" + mgr.themeEffect().plugin + " head=" + mgr.themeEffect().head)
            // the applied theme: a second tap opens its edit tabs, intro opens the text edit
            val applied = row(a, R.id.bottom_fun_second_layout)
            println("second now=" + applied.childCount)
            applied.getChildAt(n - 1).performClick(); idle()
            println("edit tabs r4=" + a.findViewById<View>(R.id.bottom_tab_item_right_4).visibility + " r3=" + a.findViewById<View>(R.id.bottom_tab_item_right_3).visibility)
            a.findViewById<View>(R.id.bottom_tab_item_right_4).performClick(); idle()
            val edit = a.findViewById<View?>(R.id.theme_text_edit1)
            println("intro bar=" + row(a, R.id.bottom_fun_second_layout).childCount + " edit1=" + edit + " texts=" + java.util.Arrays.toString((mgr.themeEffect().head?.textBean)?.texts))
            edit?.performClick(); idle()
            a.findViewById<View>(R.id.bottom_tab_item_back).performClick(); idle()
            a.findViewById<View>(R.id.bottom_tab_item_right_3).performClick(); idle()
            println("transitions=" + row(a, R.id.bottom_fun_second_layout).childCount)
            row(a, R.id.bottom_fun_second_layout).getChildAt(1)?.performClick(); idle()
            a.findViewById<View>(R.id.bottom_tab_item_back).performClick(); idle()
            a.findViewById<View>(R.id.bottom_tab_item_back).performClick(); idle()
            a.findViewById<View>(R.id.save).performClick(); idle()
            println("after save next=" + shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity + " dlg=" + org.robolectric.shadows.ShadowDialog.getLatestDialog())
        } finally { backend.stop() }
    }

    @Test
    fun open1() { open(1) }

    @Test
    fun open2() { open(2) }
}
