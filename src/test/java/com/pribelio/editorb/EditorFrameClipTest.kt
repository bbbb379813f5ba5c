package com.pribelio.editorb

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.pribelio.R
import com.pribelio.function.AspectRatio
import com.pribelio.function.editor.core.ImageEffectBean
import com.pribelio.function.editor.core.VideoEffectBean
import com.pribelio.testing.EditorFixture
import com.pribelio.testing.EditorFixture.click
import com.pribelio.testing.EditorFixture.clickId
import com.pribelio.testing.EditorFixture.row
import com.pribelio.ui.AlbumActivity
import com.pribelio.ui.ItemViewHolder
import com.pribelio.ui.VideoEditorActivity
import com.pribelio.ui.widget.EffectListView
import com.pribelio.ui.widget.MediaTrimView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EditorFrameClipTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun ratioFrameAndCropWithUndo() {
        val editor = EditorFixture.open(listOf(EditorFixture.photo(), EditorFixture.photo()))
        val gesture = VideoEditorActivity.getGestureLayout(editor)
        click(editor, R.string.video_edit_bottom_item_format)
        val (first, second) = AspectRatio.allRatios().take(2)
        fun choose(ratio: AspectRatio) = row(editor).first { (it.tag as ItemViewHolder).tag == ratio }.performClick()
        choose(first)
        choose(second)
        assertSame(second, gesture.ratio)

        clickId(editor, R.id.bottom_tab_item_left_2)
        assertEquals(1, gesture.ratioType)
        assertSame(second, gesture.ratio)
        clickId(editor, R.id.bottom_tab_item_left_1)
        assertEquals(0, gesture.ratioType)

        // Undo puts the first ratio back and says which; redo the second.
        clickId(editor, R.id.iv_revert)
        assertSame(first, gesture.ratio)
        assertEquals(editor.getString(R.string.action_tips_prefix_frame) + first.label, ShadowToast.getTextOfLatestToast())
        clickId(editor, R.id.iv_restore)
        assertSame(second, gesture.ratio)
        assertEquals(editor.getString(R.string.action_tips_prefix_frame) + second.label, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun clipListTrimDeleteAndAddFromAlbum() {
        val editor = EditorFixture.open(listOf(EditorFixture.photo(), EditorFixture.video(4000L)))
        val manager = EditorFixture.manager(editor)
        fun clips() = manager.getEffects().filter { it is ImageEffectBean || it is VideoEffectBean }
        val video = clips().single { it is VideoEffectBean }

        // Trim shows the clip list (two clips and "+") in the second bar.
        click(editor, R.string.video_edit_bottom_item_trim)
        val list = editor.findViewById<ViewGroup>(R.id.bottom_fun_second_layout).getChildAt(0) as EffectListView
        val items = list.getChildAt(0) as ViewGroup
        assertEquals(3, items.childCount)
        // No clip chosen yet: delete only says so.
        clickId(editor, R.id.bottom_tab_item_right_1)
        assertEquals(editor.getString(R.string.action_tips_trim_unselected), ShadowToast.getTextOfLatestToast())
        assertEquals(2, clips().size)

        // Selecting the video and its trim tab shows the trim view; dragging the end handle in
        // shortens the clip.
        items.getChildAt(1).performClick()
        idle()
        clickId(editor, R.id.bottom_tab_item_right_2)
        val trim = row(editor).single() as MediaTrimView
        if (trim.width < 100) trim.layout(0, 0, 600, 100)
        val endX = trim.width - trim.paddingRight - 14 * editor.resources.displayMetrics.density
        val t = SystemClock.uptimeMillis()
        trim.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, endX, 10f, 0))
        trim.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, trim.width / 2f, 10f, 0))
        trim.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, trim.width / 2f, 10f, 0))
        idle()
        assertTrue(video.range.duration in 1000L..3000L)

        // Delete asks first; yes removes the clip.
        clickId(editor, R.id.bottom_tab_item_back)
        clickId(editor, R.id.bottom_tab_item_right_1)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_ok).performClick()
        idle()
        assertEquals(1, clips().size)
        clickId(editor, R.id.iv_revert)
        assertEquals(2, clips().size)
        clickId(editor, R.id.iv_restore)
        assertEquals(1, clips().size)

        // "+" opens the album for a result; what it returns is added after the last clip.
        val add = (editor.findViewById<ViewGroup>(R.id.bottom_fun_second_layout).getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
        add.getChildAt(add.childCount - 1).performClick()
        val album = shadowOf(editor).nextStartedActivityForResult
        assertEquals(AlbumActivity::class.java.name, album.intent.component!!.className)
        assertEquals(10003, album.requestCode)
        val picked = arrayListOf(EditorFixture.photo())
        shadowOf(editor).receiveResult(album.intent, Activity.RESULT_OK,
            Intent().putParcelableArrayListExtra(AlbumActivity.EXTRA_PICKED, picked))
        idle()
        assertEquals(2, clips().size)
        assertEquals(picked[0].path, (clips().last() as ImageEffectBean).path)
    }
}
