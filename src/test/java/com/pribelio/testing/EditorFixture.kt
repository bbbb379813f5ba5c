/*
 * Builds the media and the open editor that editor tests start from, then helps drive the editor.
 * photo and video write files under filesDir and return picks. open hands the picks to
 * VideoEditorActivity through TimedCache, builds the activity from the intent its start method
 * fired, and waits in settle until every pick is a clip on the main track. row, item, click and
 * clickId find bottom-row views and click them, running the main looper after each click so its
 * effects show before the next assertion.
 */
package com.pribelio.testing

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pribelio.R
import com.pribelio.function.TimedCache
import com.pribelio.function.editor.VideoEditorManager
import com.pribelio.function.editor.core.TransitionBean
import com.pribelio.ui.VideoEditorActivity
import com.pribelio.ui.bean.ThumbnailBean
import com.pribelio.utils.EffectTypeIds
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * Opens the editor as the album does: the picks go into TimedCache and VideoEditorActivity.start
 * is called from an activity; the started intent is then built into the editor, and the worker
 * thread's load is waited for. The media is made here: solid PNG photos, and videos whose length
 * and frame are registered with Robolectric's media retriever (the file itself holds no video).
 */
object EditorFixture {
    /**
     * Shared by photo and video and never reset, so each file gets its own name, starting from
     * photo_0.png.
     */
    private var count = 0

    fun photo(color: Int = Color.rgb(0x1E, 0x88, 0xE5)): ThumbnailBean {
        val file = mediaFile("photo_${count++}.png")
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(color)
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return ThumbnailBean(file.absolutePath, EffectTypeIds.EffectType.photoType(), 0L)
    }

    fun video(durationMs: Long, color: Int = Color.rgb(0x43, 0xA0, 0x47)): ThumbnailBean {
        val file = mediaFile("video_${count++}.mp4")
        // Sixteen zero bytes only make the file exist; everything the editor learns about the
        // video comes from the metadata below.
        file.writeBytes(ByteArray(16))
        // The metadata is keyed by this absolute path, so it applies only where the file is opened
        // by the same path.
        val source = DataSource.toDataSource(file.absolutePath)
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs.toString())
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48")
        val frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        ShadowMediaMetadataRetriever.addFrame(source, 0L, frame)
        return ThumbnailBean(file.absolutePath, EffectTypeIds.EffectType.videoType(), durationMs)
    }

    private fun mediaFile(name: String): File {
        val dir = File(RuntimeEnvironment.getApplication().filesDir, "test_media")
        dir.mkdirs()
        return File(dir, name)
    }

    /** The editor for these picks, once its clips are on the main track. */
    fun open(media: List<ThumbnailBean>, funType: Int = 0): VideoEditorActivity {
        // A bare Activity is enough to act as the caller that start needs.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A fresh key per call, so picks from an earlier open are never read.
        val key = "test_pick_" + System.nanoTime()
        // The list is copied, so later changes to media don't reach the cache.
        TimedCache.put(key, ArrayList(media), 60_000L)
        VideoEditorActivity.start(host, key, funType)
        val intent = shadowOf(host).nextStartedActivity
        val editor = Robolectric.buildActivity(VideoEditorActivity::class.java, intent).setup().visible().get()
        // Transitions are left out of the count, so three picks are ready once three clips are on
        // the track, whatever lies between them.
        settle { manager(editor).getMainTrack().effects.count { it !is TransitionBean } >= media.size }
        return editor
    }

    fun manager(editor: VideoEditorActivity): VideoEditorManager = VideoEditorActivity.getVideoEditorManager(editor)

    /** Runs the main looper (and gives worker threads real time) until done() holds, at most timeoutMs. */
    fun settle(timeoutMs: Long = 5000L, done: () -> Boolean = { true }) {
        val end = System.currentTimeMillis() + timeoutMs
        // This is a do-while, so at least one round runs even with timeoutMs 0; done() is checked
        // before each sleep.
        do {
            // The looper's clock moves with real time, so posted delays (animations) pass too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) break
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        // done() is asked once more, so a timeout fails the test with this message.
        assertTrue("editor did not settle", done())
        // A few more rounds for what the finished work posts.
        repeat(3) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
    }

    /** The views in the main bottom row. */
    fun row(editor: VideoEditorActivity): List<View> {
        val row = editor.findViewById<ViewGroup>(R.id.bottom_fun_layout)
        return (0 until row.childCount).map { row.getChildAt(it) }
    }

    /** The item labelled with this string in the main bottom row. */
    fun item(editor: VideoEditorActivity, textRes: Int): View {
        val label = editor.getString(textRes)
        // Children without a TextView under R.id.text_view never match, and the first match wins.
        return row(editor).firstOrNull { (it.findViewById<View>(R.id.text_view) as? TextView)?.text?.toString() == label }
            ?: throw AssertionError("no bottom item \"$label\"")
    }

    fun click(editor: VideoEditorActivity, textRes: Int) {
        // performClick returns true only when a click listener is set, so an item that does
        // nothing fails here.
        assertTrue(item(editor, textRes).performClick())
        // Runs what the click posted, without moving the looper clock.
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun clickId(editor: VideoEditorActivity, id: Int) {
        assertTrue(editor.findViewById<View>(id).performClick())
        shadowOf(Looper.getMainLooper()).idle()
    }
}
