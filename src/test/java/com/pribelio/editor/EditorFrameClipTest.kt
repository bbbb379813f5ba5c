/*
 * Drives the video editor activity under Robolectric through its real views: taps on bottom-bar
 * rows and tabs, touch drags on the trim and clip-list views, album results and confirm dialogs.
 * Each test then reads the editing model through EditorFixture.manager and the gesture layout,
 * checking clip ranges, order, ratio and selection. It also checks that the undo and redo buttons
 * move that model back and forth with the matching toast. Work the editor posts to the main looper
 * only runs when idle() drains it, so most actions are followed by idle() before asserting.
 */
package com.pribelio.editor

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.pribelio.R
import com.pribelio.function.AspectRatio
import com.pribelio.function.editor.core.EditState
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
import com.pribelio.ui.widget.gesture.CustomGestureFrameLayout
import com.pribelio.ui.widget.gesture.EffectContainerLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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

    /**
     * Runs every task queued on the paused main looper, so posted seeks, list rebuilds and dialog
     * results land before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun ratioFrameAndCropWithUndo() {
        val editor = EditorFixture.open(listOf(EditorFixture.photo(), EditorFixture.photo()))
        val gesture = VideoEditorActivity.getGestureLayout(editor)
        // Opens the Size menu, whose row lists the aspect ratios and whose tabs switch between
        // frame and crop.
        click(editor, R.string.video_edit_bottom_item_format)
        // Two different ratios are chosen so undo has an earlier value to restore.
        val (first, second) = AspectRatio.allRatios().take(2)
        // Finds the row view whose ItemViewHolder carries the ratio, so the choice does not depend
        // on row position.
        fun choose(ratio: AspectRatio) = row(editor).first { (it.tag as ItemViewHolder).tag == ratio }.performClick()
        choose(first)
        choose(second)
        assertSame(second, gesture.ratio)

        // Switching to the crop tab changes only the ratio type; the chosen ratio carries over.
        clickId(editor, R.id.bottom_tab_item_left_2)
        assertEquals(CustomGestureFrameLayout.RATIO_TYPE_CROP, gesture.ratioType)
        assertSame(second, gesture.ratio)
        clickId(editor, R.id.bottom_tab_item_left_1)
        assertEquals(CustomGestureFrameLayout.RATIO_TYPE_FRAME, gesture.ratioType)

        // Undo puts the first ratio back and says which; redo the second.
        clickId(editor, R.id.iv_revert)
        assertSame(first, gesture.ratio)
        // The toast is the frame prefix string followed by the ratio's label, so undo and redo
        // each name the ratio they applied.
        assertEquals(editor.getString(R.string.action_tips_prefix_frame) + first.label, ShadowToast.getTextOfLatestToast())
        clickId(editor, R.id.iv_restore)
        assertSame(second, gesture.ratio)
        assertEquals(editor.getString(R.string.action_tips_prefix_frame) + second.label, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun clipListTrimDeleteAndAddFromAlbum() {
        val editor = EditorFixture.open(listOf(EditorFixture.photo(), EditorFixture.video(4000L)))
        val manager = EditorFixture.manager(editor)
        // Clips are the image and video effects; the manager's effect list may hold other kinds
        // too.
        fun clips() = manager.getEffects().filter { it is ImageEffectBean || it is VideoEffectBean }
        // Only the video clip is kept, since the trim steps below act on it.
        val video = clips().single { it is VideoEffectBean }

        // Trim shows the clip list (two clips and "+") in the second bar.
        click(editor, R.string.video_edit_bottom_item_trim)
        // The clip list is the first child of the second bar, and its own first child holds one
        // view per item.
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
        // The selection's seek is posted, so it runs here; afterwards the play head sits at the
        // video clip's start.
        idle()
        assertEquals(video.range.start, EditorFixture.manager(editor).currentTime)
        // The right_2 tab replaces the row with the trim view as its only child.
        clickId(editor, R.id.bottom_tab_item_right_2)
        val trim = row(editor).single() as MediaTrimView
        // endX is 14 dp inside the right padding, where the end handle is grabbed.
        val endX = trim.width - trim.paddingRight - 14 * editor.resources.displayMetrics.density
        val t = SystemClock.uptimeMillis()
        trim.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, endX, 10f, 0))
        // Moves the end handle to the middle of the bar.
        trim.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, trim.width / 2f, 10f, 0))
        trim.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, trim.width / 2f, 10f, 0))
        idle()
        // A 4000 ms clip cut at about half the bar comes out near 2000 ms; the 1000..3000 window
        // allows for handle widths and padding.
        assertTrue(video.range.duration in 1000L..3000L)

        // Delete asks first; yes removes the clip.
        clickId(editor, R.id.bottom_tab_item_back)
        clickId(editor, R.id.bottom_tab_item_right_1)
        // Delete only opens a confirm dialog; clicking its btn_ok is what removes the clip.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_ok).performClick()
        idle()
        assertEquals(1, clips().size)
        // Undo brings the deleted clip back and redo removes it again, each counted through
        // clips().
        clickId(editor, R.id.iv_revert)
        assertEquals(2, clips().size)
        clickId(editor, R.id.iv_restore)
        assertEquals(1, clips().size)

        // "+" opens the album for a result; what it returns is added after the last clip.
        val add = (editor.findViewById<ViewGroup>(R.id.bottom_fun_second_layout).getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
        add.getChildAt(add.childCount - 1).performClick()
        val album = shadowOf(editor).nextStartedActivityForResult
        assertEquals(AlbumActivity::class.java.name, album.intent.component!!.className)
        // The editor starts the album with request code 10003, and receiveResult answers that same
        // intent.
        assertEquals(10003, album.requestCode)
        val picked = arrayListOf(EditorFixture.photo())
        // The picked media travel as a parcelable list under AlbumActivity.EXTRA_PICKED.
        shadowOf(editor).receiveResult(album.intent, Activity.RESULT_OK,
            Intent().putParcelableArrayListExtra(AlbumActivity.EXTRA_PICKED, picked))
        idle()
        assertEquals(2, clips().size)
        // The new clip is last, so it was appended after the remaining clip rather than inserted.
        assertEquals(picked[0].path, (clips().last() as ImageEffectBean).path)
    }

    /**
     * Same filter as the local clips() in the earlier test, for tests that only hold the activity.
     */
    private fun clips(editor: VideoEditorActivity) =
        EditorFixture.manager(editor).getEffects().filter { it is ImageEffectBean || it is VideoEffectBean }

    /** The clip list in the Trim panel: its thumbnails, then "+". */
    private fun clipList(editor: VideoEditorActivity): ViewGroup {
        // Opening Trim rebuilds the clip list, so callers get the current items view.
        click(editor, R.string.video_edit_bottom_item_trim)
        val list = editor.findViewById<ViewGroup>(R.id.bottom_fun_second_layout).getChildAt(0) as EffectListView
        return list.getChildAt(0) as ViewGroup
    }

    /** In delete mode (a long press) the chosen clips' delete marks, then "done"; a marked clip leaves the row, so the later go first. */
    private fun deleteFromList(items: ViewGroup, vararg positions: Int) {
        // A long press on any item switches the list into delete mode.
        items.getChildAt(0).performLongClick()
        // Each item's last child is its delete mark; positions are used in the order given, so
        // callers list them from last to first, for example 1, 0.
        positions.forEach { (items.getChildAt(it) as ViewGroup).let { item -> item.getChildAt(item.childCount - 1).performClick() } }
        // In delete mode the row's last child is "done", which applies the marked deletions.
        items.getChildAt(items.childCount - 1).performClick()
        idle()
    }

    /** The start handle skips the start of the video; undo and redo take the trim back and forth with its tip. */
    @Test
    fun trimStartHandleCutsSourceWithUndo() {
        val editor = EditorFixture.open(listOf(EditorFixture.photo(), EditorFixture.video(4000L)))
        val (photo, video) = clips(editor)
        // Position 1 is the video, after the photo at position 0.
        clipList(editor).getChildAt(1).performClick()
        idle()
        clickId(editor, R.id.bottom_tab_item_right_2)
        val trim = row(editor).single() as MediaTrimView
        // The bar spans the bottom row beside the back tab, both handles on screen.
        assertTrue(trim.width > editor.resources.displayMetrics.widthPixels / 2)
        // The globally visible width matches the full width, so neither end of the bar is cut off
        // on screen.
        assertEquals(trim.width, Rect().also { trim.getGlobalVisibleRect(it) }.width())
        val handle = 14 * editor.resources.displayMetrics.density
        // left is where the start handle is grabbed: the left padding plus one handle width.
        val left = trim.paddingLeft + handle
        // quarter lies a fourth of the way from left to the end handle; on a 4000 ms source that
        // moves the start by about 1000 ms, matching the 900..1100 check below.
        val quarter = left + (trim.width - trim.paddingRight - handle - left) / 4
        val t = SystemClock.uptimeMillis()
        trim.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, left, 10f, 0))
        trim.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, quarter, 10f, 0))
        trim.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, quarter, 10f, 0))
        idle()
        assertTrue(video.range.sourceStart in 900L..1100L)
        // Only the start moves: sourceEnd stays at the full 4000 ms.
        assertEquals(4000L, video.range.sourceEnd)
        assertEquals(video.range.sourceEnd - video.range.sourceStart, video.range.duration)
        // Ranges are inclusive, so after the trim the video still starts one millisecond after the
        // photo's last one.
        assertEquals(photo.range.end + 1, video.range.start)

        // Kept to check that redo restores this exact trimmed start, not just any trim.
        val trimmed = video.range.sourceStart
        clickId(editor, R.id.iv_revert)
        // Undo puts the whole 4000 ms source back.
        assertEquals(0L, video.range.sourceStart)
        assertEquals(4000L, video.range.duration)
        assertEquals("Clip trimmed", ShadowToast.getTextOfLatestToast())
        clickId(editor, R.id.iv_restore)
        assertEquals(trimmed, video.range.sourceStart)
    }

    /** In delete mode a clip dragged two places on lands there in the project; undo and redo take it back and forth, in the list too. */
    @Test
    fun clipListDragReordersWithUndo() {
        val editor = EditorFixture.open(listOf(EditorFixture.photo(Color.RED), EditorFixture.photo(Color.GREEN), EditorFixture.photo(Color.BLUE)))
        val (red, green, blue) = clips(editor)
        // Clip order in the project is read from range starts, not from the effect list's order.
        fun order() = clips(editor).sortedBy { it.range.start }
        val items = clipList(editor)
        // Touches go to the list view that holds the items row, since that view runs the drag.
        val list = items.parent as View
        // The long press enters delete mode, in which items can be dragged.
        items.getChildAt(0).performLongClick()
        idle()
        val item = items.getChildAt(0)
        // slot is one item's width plus twice its left margin, the distance the test treats as one
        // place in the row.
        val slot = item.width + 2 * (item.layoutParams as ViewGroup.MarginLayoutParams).leftMargin
        val x = item.left + item.width / 2f
        val y = item.top + item.height / 2f
        val t = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        (1..16).forEach { list.dispatchTouchEvent(MotionEvent.obtain(t, t + it * 10L, MotionEvent.ACTION_MOVE, x + it * slot / 8f, y, 0)) }
        // Lifting at x + 2 * slot drops red in the third place, which gives green, blue, red.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x + 2 * slot, y, 0))
        idle()
        assertEquals(listOf<EditState>(green, blue, red), order())
        // The moved clip starts right after its new neighbour, so no gap is left.
        assertEquals(blue.range.end + 1, red.range.start)

        // ✓ ends delete mode; the list's first clip, tapped, is the model's first after each undo and redo.
        items.getChildAt(items.childCount - 1).performClick()
        // Taps the list's first item and returns the clip the gesture layout then has selected.
        fun tapFirst() = items.getChildAt(0).performClick().also { idle() }.let { VideoEditorActivity.getGestureLayout(editor).currentEditorBean }
        clickId(editor, R.id.iv_revert)
        assertEquals(listOf<EditState>(red, green, blue), order())
        assertEquals("Clip moved", ShadowToast.getTextOfLatestToast())
        // After undo the list is rebuilt in the old order, so its first item is red again.
        assertSame(red, tapFirst())
        clickId(editor, R.id.iv_restore)
        assertEquals(listOf<EditState>(green, blue, red), order())
        assertSame(green, tapFirst())
        // A clip deleted after the move comes back at its place in the new order.
        deleteFromList(items, 1)
        clickId(editor, R.id.iv_revert)
        assertEquals(listOf<EditState>(green, blue, red), order())
    }

    /** Delete → Yes on the selected clip leaves it neither bound on the strip nor in the list, down to the last clip. */
    @Test
    fun deleteTabLeavesNoClipOnTheStrip() {
        val editor = EditorFixture.open(listOf(EditorFixture.photo(), EditorFixture.photo()))
        // bound is the strip's first child, the view bound to the selected clip; it is hidden when
        // no clip is bound.
        val bound = editor.findViewById<ViewGroup>(R.id.effect_edit).getChildAt(0)
        val items = clipList(editor)
        // Each pass deletes the first clip, leaving one clip and then none.
        for (left in 1 downTo 0) {
            items.getChildAt(0).performClick()
            idle()
            clickId(editor, R.id.bottom_tab_item_right_1)
            // Confirms the delete dialog.
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_ok).performClick()
            idle()
            assertEquals(left, clips(editor).size)
            assertEquals(View.GONE, bound.visibility)
            // The row holds one item per remaining clip plus "+", so it shrinks to left + 1.
            assertEquals(left + 1, items.childCount)
        }
    }

    /** A clip added with "+" and chosen leaves the strip and the selection on undo, and redo brings it back; after ✓ deletes the chosen clip, Delete and Trim are dimmed. */
    @Test
    fun removedChosenClipLeavesTheSelection() {
        val editor = EditorFixture.open(listOf(EditorFixture.photo(Color.RED), EditorFixture.photo(Color.GREEN)))
        val gesture = VideoEditorActivity.getGestureLayout(editor)
        val bound = editor.findViewById<ViewGroup>(R.id.effect_edit).getChildAt(0)
        fun tabAlphas() = listOf(R.id.bottom_tab_item_right_1, R.id.bottom_tab_item_right_2).map { editor.findViewById<View>(it).alpha }
        val items = clipList(editor)
        // The last item is "+", which starts the album for a result.
        items.getChildAt(items.childCount - 1).performClick()
        val album = shadowOf(editor).nextStartedActivityForResult
        shadowOf(editor).receiveResult(album.intent, Activity.RESULT_OK,
            Intent().putParcelableArrayListExtra(AlbumActivity.EXTRA_PICKED, arrayListOf(EditorFixture.photo(Color.YELLOW))))
        idle()
        // The picked photo is appended as the third clip.
        val yellow = clips(editor)[2]
        // Selecting it binds it to the strip.
        items.getChildAt(2).performClick()
        idle()
        assertSame(yellow, gesture.currentEditorBean)
        assertEquals(View.VISIBLE, bound.visibility)

        // Undo removes the added clip; because it was selected, the selection is cleared and the
        // strip unbinds it.
        clickId(editor, R.id.iv_revert)
        assertEquals(2, clips(editor).size)
        assertNull(gesture.currentEditorBean)
        assertEquals(View.GONE, bound.visibility)
        // With no clip chosen, the Delete and Trim tabs are dimmed to 0.2 alpha.
        assertEquals(listOf(0.2f, 0.2f), tabAlphas())
        clickId(editor, R.id.iv_restore)
        // assertSame shows that redo puts the very same instance back at index 2.
        assertSame(yellow, clips(editor)[2])

        items.getChildAt(2).performClick()
        idle()
        // Choosing a clip brings both tabs back to full alpha.
        assertEquals(listOf(1f, 1f), tabAlphas())
        // Deleting the chosen clip in delete mode clears the selection, so both tabs dim again.
        deleteFromList(items, 2)
        assertEquals(listOf(0.2f, 0.2f), tabAlphas())
    }

    /** Deleting the middle clip and undoing puts it back in the middle; redo takes it out again, undo back. */
    @Test
    fun clipDeleteUndoKeepsTheOrder() {
        val editor = EditorFixture.open(listOf(EditorFixture.photo(Color.RED), EditorFixture.photo(Color.GREEN), EditorFixture.photo(Color.BLUE)))
        val (red, green, blue) = clips(editor)
        // Position 1 is green, the middle clip.
        deleteFromList(clipList(editor), 1)
        clickId(editor, R.id.iv_revert)
        // clips() keeps the effect list's order, so this checks that green went back between red
        // and blue.
        assertEquals(listOf(red, green, blue), clips(editor))
        clickId(editor, R.id.iv_restore)
        assertEquals(listOf(red, blue), clips(editor))
        clickId(editor, R.id.iv_revert)
        assertEquals(listOf(red, green, blue), clips(editor))
    }

    /** Deleting the chosen middle clip closes its gap, shortens the project and leaves no selection; with no clip left the preview shows none. */
    @Test
    fun clipListDeleteClosesTheGap() {
        val editor = EditorFixture.open(listOf(EditorFixture.photo(Color.RED), EditorFixture.photo(Color.GREEN), EditorFixture.video(4000L)))
        val manager = EditorFixture.manager(editor)
        val (red, _, video) = clips(editor)
        val items = clipList(editor)
        // Green is selected first so the test can check that deleting the selected clip clears the
        // selection.
        items.getChildAt(1).performClick()
        deleteFromList(items, 1)
        assertEquals(2, clips(editor).size)
        assertNull(VideoEditorActivity.getGestureLayout(editor).currentEditorBean)
        // The video moves up to start right after red, closing the gap green left.
        assertEquals(red.range.end + 1, video.range.start)
        // The timeline's duration ends with the last clip, so the project shrank by green's
        // length.
        assertEquals(video.range.end, manager.timeline.duration)

        // Deletes both remaining items, the later position first.
        deleteFromList(items, 1, 0)
        assertEquals(0, clips(editor).size)
        // The preview container of a deleted clip can still be reached through getView.
        val preview = VideoEditorActivity.getGestureLayout(editor).getView(red) as EffectContainerLayout
        // With no clip left it holds no frame bitmap.
        assertNull(preview.frameBitmap)
    }
}
