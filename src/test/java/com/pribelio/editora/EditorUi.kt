package com.pribelio.editora

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pribelio.R
import com.pribelio.function.TimedCache
import com.pribelio.function.editor.core.ImageEffectBean
import com.pribelio.function.editor.core.VideoEffectBean
import com.pribelio.ui.ItemViewHolder
import com.pribelio.ui.VideoEditorActivity
import com.pribelio.ui.bean.ThumbnailBean
import com.pribelio.utils.EffectTypeIds
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/** Finds and taps what the user sees in the editor's bottom rows. */
object EditorUi {
    // TEMP until EditorFixture: a picked photo and the editor opened on it.
    fun photo(): ThumbnailBean {
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "p${System.nanoTime()}.png")
        val bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return ThumbnailBean(file.path, EffectTypeIds.EffectType.photoType(), 0L)
    }

    fun open(beans: List<ThumbnailBean>, funType: Int): VideoEditorActivity {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val key = "test_pick_" + System.nanoTime()
        TimedCache.put(key, ArrayList(beans), 60_000L)
        VideoEditorActivity.start(host, key, funType)
        val intent = shadowOf(host).nextStartedActivity
        val editor = Robolectric.buildActivity(VideoEditorActivity::class.java, intent).setup().visible().get()
        val manager = VideoEditorActivity.getVideoEditorManager(editor)
        waitFor { clips(editor) == beans.size }
        shadowOf(Looper.getMainLooper()).idle()
        return editor
    }

    fun clips(editor: VideoEditorActivity) = VideoEditorActivity.getVideoEditorManager(editor).getMainTrack().effects
        .count { it is ImageEffectBean || it is VideoEffectBean }

    /** Lets worker threads finish and runs what they post, until [done] or 10 s. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /** The holders in the main row, in order. */
    fun row(activity: Activity): List<ItemViewHolder> {
        val layout = activity.findViewById<ViewGroup>(R.id.bottom_fun_layout)
        return (0 until layout.childCount).mapNotNull { layout.getChildAt(it).tag as? ItemViewHolder }
    }

    fun rowTexts(activity: Activity): List<String> = row(activity).map { it.textView?.text?.toString() ?: "" }

    fun tap(activity: Activity, text: String) {
        val holder = row(activity).firstOrNull { it.textView?.text?.toString() == text }
            ?: tabs(activity).first { (it.findViewById<View>(R.id.text_view) as? TextView)?.text?.toString() == text }.let { return click(it) }
        click(holder.rootView!!)
    }

    /** The visible tabs beside the main row. */
    fun tabs(activity: Activity): List<View> = listOf(R.id.bottom_tab_item_back, R.id.bottom_tab_item_left_1,
        R.id.bottom_tab_item_left_2, R.id.bottom_tab_item_right_1, R.id.bottom_tab_item_right_2,
        R.id.bottom_tab_item_right_3, R.id.bottom_tab_item_right_4, R.id.bottom_tab_item_right_5,
        R.id.bottom_tab_item_right_6).map { activity.findViewById<View>(it) }.filter { it.visibility == View.VISIBLE }

    fun tabTexts(activity: Activity): List<String> =
        tabs(activity).map { (it.findViewById<View>(R.id.text_view) as? TextView)?.text?.toString() ?: "" }

    fun click(view: View) {
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
