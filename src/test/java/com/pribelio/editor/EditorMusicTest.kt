package com.pribelio.editor

import android.content.Intent
import android.media.MediaMetadataRetriever
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import com.pribelio.R
import com.pribelio.function.editor.core.EffectGroup
import com.pribelio.function.online.OnlineItem
import com.pribelio.testing.EditorFixture
import com.pribelio.testing.EditorFixture.manager
import com.pribelio.testing.EditorFixture.open
import com.pribelio.testing.EditorFixture.photo
import com.pribelio.testing.EditorFixture.settle
import com.pribelio.ui.LocalMusicActivity
import com.pribelio.ui.VideoEditorActivity
import com.pribelio.ui.widget.CustomNumSeekBar
import com.pribelio.ui.widget.SoundTrimView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EditorMusicTest {

    // A song file whose length the device's media retriever and player report (Robolectric's, registered here).
    private fun song(dir: File, name: String, durationMs: Int): File {
        // The public music directory may not exist yet in Robolectric's file system.
        dir.mkdirs()
        // The 64 bytes are filler; the shadows, not the content, supply the duration.
        val file = File(dir, name).apply { writeBytes(ByteArray(64)) }
        // Both shadows key their data on this data source, built from the absolute path the app
        // opens.
        val source = DataSource.toDataSource(file.absolutePath)
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs.toString())
        // The MediaInfo takes the duration and a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(source, ShadowMediaPlayer.MediaInfo(durationMs, 0))
        return file
    }

    private fun drag(bar: View, fromX: Float, toX: Float) {
        val t = SystemClock.uptimeMillis()
        // Touches run along the bar's vertical middle.
        val y = bar.height / 2f
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0))
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, y, 0))
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, y, 0))
        // The drag's results may be posted, so the main looper is drained before callers assert.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps "Local" in the music list and picks [title] in LocalMusicActivity (request 10002), as a user would. */
    private fun pickLocal(editor: VideoEditorActivity, title: String): Intent {
        EditorFixture.click(editor, R.string.video_edit_bottom_item_music_local)
        val started = shadowOf(editor).nextStartedActivityForResult
        // The request code and target class show the tap started the picker and nothing else.
        assertEquals(10002, started.requestCode)
        assertEquals(LocalMusicActivity::class.java.name, started.intent.component?.className)
        // The picker is built from the editor's own intent, so it sees the same extras, including
        // any replace id.
        val picker = Robolectric.buildActivity(LocalMusicActivity::class.java, started.intent).setup().get()
        val list = picker.findViewById<ListView>(R.id.local_music_list)
        // The song list fills asynchronously, so settle waits until it has entries.
        settle { list.adapter.count > 0 }
        // Entries are strings that begin with the song title, so "walk" finds the entry for
        // walk.wav.
        val index = (0 until list.adapter.count).first { (list.adapter.getItem(it) as String).startsWith(title) }
        list.performItemClick(list, index, 0L)
        // Forwards whatever result the picker set, so the editor gets the same code and data a
        // real return would give.
        shadowOf(editor).receiveResult(started.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
        // Returned so a caller can read the extras the editor sent the picker.
        return started.intent
    }

    // A local song picked from the music list becomes a music group with its trim panel; trimming its end and a
    // volume drag (one undoable change) edit that group.
    @Test
    fun localMusicAddsGroupTrimAndVolume() {
        // The song must be registered before the picker scans the music directory.
        song(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "walk.wav", 5000)
        val editor = open(listOf(photo(), photo()))
        EditorFixture.click(editor, R.string.video_edit_bottom_item_music)
        pickLocal(editor, "walk")
        // Picking adds exactly one group to the audio timeline.
        val group = manager(editor).audioTimeline.effects.single() as EffectGroup
        assertEquals("walk", group.songInfo?.title)
        val trim = editor.findViewById<ViewGroup>(R.id.bottom_fun_layout).getChildAt(0) as SoundTrimView
        // The trim view reports 5000 ms, the duration registered in song().
        assertEquals(5000L, trim.duration)
        // Dragging the end handle left trims the song's end and shortens it on the timeline alike.
        val length = group.timeRange.duration
        // endX is 12 dp inside the right padding, where the end handle is grabbed.
        val endX = trim.width - trim.paddingRight - 12 * trim.resources.displayMetrics.density
        // Drags the end handle left by a fifth of the bar's width.
        drag(trim, endX, endX - trim.width / 5f)
        assertTrue(group.timeRange.endTime < 5000L)
        // If the end moves from 5000 to 4000, the duration on the timeline drops by the same 1000
        // ms from length.
        assertEquals(length - (5000L - group.timeRange.endTime), group.timeRange.duration)

        // Back to the music panel, then Volume: drag the soundtrack bar to 0, undo brings 128 back.
        EditorUi.clickTab(editor, R.string.video_edit_bottom_item_back)
        EditorFixture.click(editor, R.string.video_edit_bottom_item_music_volume)
        val bar = editor.findViewById<CustomNumSeekBar>(R.id.seekbar_soundtrack)
        // 128 is the group's volume before any change.
        assertEquals(128, group.volume)
        // Dragging to the bar's left edge sets the minimum.
        drag(bar, bar.width / 2f, 0f)
        assertEquals(0, group.volume)
        // One undo restores 128, so the whole drag was recorded as a single change.
        EditorFixture.clickId(editor, R.id.iv_revert)
        assertEquals(128, group.volume)
    }

    // "Music" on a group's panel replaces its song (the picker gets the group's id back); undo restores the old song.
    @Test
    fun replacingAGroupsSongIsUndoable() {
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
        song(dir, "walk.wav", 5000)
        song(dir, "run.wav", 4000)
        val editor = open(listOf(photo(), photo()))
        EditorFixture.click(editor, R.string.video_edit_bottom_item_music)
        pickLocal(editor, "walk")
        // The group object is kept, so the test can later check that undo puts the old song back
        // into it.
        val group = manager(editor).audioTimeline.effects.single() as EffectGroup
        EditorUi.clickTab(editor, R.string.video_edit_bottom_item_back)
        EditorFixture.click(editor, R.string.video_edit_bottom_item_music)
        val request = pickLocal(editor, "run")
        // The editor passes the group's effectId to the picker in its EXTRA_INFO bundle under
        // replace_effect_id.
        assertEquals(group.effectId, request.getBundleExtra(LocalMusicActivity.EXTRA_INFO)?.getInt("replace_effect_id"))
        // The song is replaced in place: there is still one group, now titled run.
        assertEquals(listOf("run"), manager(editor).audioTimeline.effects.map { (it as EffectGroup).songInfo?.title })
        EditorFixture.clickId(editor, R.id.iv_revert)
        // Undo writes the old song back into the same group object.
        assertEquals("walk", group.songInfo?.title)
    }

    // An online song downloads from the back end on a tap; a second tap puts it on the timeline.
    @Test
    fun onlineMusicDownloadsAndApplies() {
        val backend = EditorUi.online()
        try {
            val editor = open(listOf(photo(), photo()))
            EditorFixture.click(editor, R.string.video_edit_bottom_item_music)
            // Rows are matched by OnlineItem id, not by position.
            val holder = EditorUi.row(editor).first { (it.tag as? OnlineItem)?.id == "music_soft_tone" }
            // A visible download icon shows the song is not yet on the device.
            assertEquals(View.VISIBLE, holder.downloadView?.visibility)
            val item = holder.tag as OnlineItem
            holder.rootView!!.performClick()
            // The download is done once both the download icon and the progress ring are gone.
            settle { holder.downloadView?.visibility == View.GONE && holder.circleProgressBarContainer?.visibility == View.GONE }
            // The unpacked song's length, as a device's media retriever would read it.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(item.localPath + "_files/soft_tone.wav"),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "1000")
            // Now that the song is downloaded, the same tap applies it.
            holder.rootView!!.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // The group takes its title from the online item.
            assertEquals("Soft tone", (manager(editor).audioTimeline.effects.single() as EffectGroup).songInfo?.title)
        } finally {
            // Stopped in finally, so a failed assertion does not leave the back end running.
            backend.stop()
        }
    }

    // After an online song's download, "Local" in the reopened list still opens the picker.
    @Test
    fun localStillOpensAfterAnOnlineDownload() {
        val backend = EditorUi.online()
        try {
            val editor = open(listOf(photo()))
            EditorFixture.click(editor, R.string.video_edit_bottom_item_music)
            val holder = EditorUi.row(editor).first { (it.tag as? OnlineItem)?.id == "music_soft_tone" }
            holder.rootView!!.performClick()
            settle { holder.downloadView?.visibility == View.GONE && holder.circleProgressBarContainer?.visibility == View.GONE }
            // Back and Music again rebuild the music list after the download.
            EditorUi.clickTab(editor, R.string.video_edit_bottom_item_back)
            EditorFixture.click(editor, R.string.video_edit_bottom_item_music)
            EditorFixture.click(editor, R.string.video_edit_bottom_item_music_local)
            // Local must still start the picker with request code 10002.
            assertEquals(10002, shadowOf(editor).nextStartedActivityForResult?.requestCode)
        } finally {
            backend.stop()
        }
    }

    // A song put on the phone changes the count, so the reopened list is rebuilt; a download then lands right
    // after Local, the theme songs and the phone's songs (none was downloaded before), without a crash.
    @Test
    fun downloadAfterARebuiltListLandsAfterThePhoneSongs() {
        val backend = EditorUi.online()
        try {
            val editor = open(listOf(photo()))
            for (name in listOf("walk.wav", "run.wav")) {
                // Each pass adds one more song, so the phone's song count differs each time the
                // list opens.
                song(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), name, 5000)
                // Music, Local lists the phone's songs (the picker reads the phone again), Back, Back.
                EditorFixture.click(editor, R.string.video_edit_bottom_item_music)
                EditorFixture.click(editor, R.string.video_edit_bottom_item_music_local)
                // Building the picker from the started intent makes it read the phone's songs
                // again.
                val picker = Robolectric.buildActivity(LocalMusicActivity::class.java,
                    shadowOf(editor).nextStartedActivityForResult.intent).setup().get()
                settle { picker.findViewById<ListView>(R.id.local_music_list).adapter.count > 0 }
                // Leaves without a pick, so no music is added.
                picker.onBackPressed()
                // Back closes the music list, so the next Music tap rebuilds it.
                EditorUi.clickTab(editor, R.string.video_edit_bottom_item_back)
            }
            EditorFixture.click(editor, R.string.video_edit_bottom_item_music)
            val holder = EditorUi.row(editor).first { (it.tag as? OnlineItem)?.id == "music_soft_tone" }
            holder.rootView!!.performClick()
            // Waits only for the progress ring to go, which marks the end of the download.
            settle { holder.circleProgressBarContainer?.visibility == View.GONE }
            // The holder's index equals the number of non-online rows, so the downloaded song sits
            // right after all of them.
            assertEquals(EditorUi.row(editor).count { it.tag !is OnlineItem }, EditorUi.row(editor).indexOf(holder))
        } finally {
            backend.stop()
        }
    }
}
