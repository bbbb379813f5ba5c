/*
 * Drives the EffectEditLayout strip, the preview's gesture layout and the trim panel's clip list
 * with synthetic touches and taps. Strip positions are measured from the strip's middle, where the
 * play head sits, and turn into time through pxPerMs, so n ms is n × pxPerMs pixels. Results are
 * read from effect ranges, the gesture layout's current bean, a sticker view's translationX, and
 * the clip labels caught while the strip draws onto a recording Canvas. Undo and redo go through
 * iv_revert and iv_restore.
 */
package com.pribelio.editor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.pribelio.R
import com.pribelio.function.editor.core.OpacityEditorBean
import com.pribelio.function.editor.core.TransitionBean
import com.pribelio.function.overlay.BuiltinTransitions
import com.pribelio.testing.EditorFixture
import com.pribelio.testing.EditorFixture.click
import com.pribelio.testing.EditorFixture.clickId
import com.pribelio.ui.VideoEditorActivity
import com.pribelio.ui.widget.EffectEditLayout
import com.pribelio.ui.widget.EffectListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class EditorTimelineTest {

    private fun drag(view: View, x: Float, y: Float, dx: Float) {
        val t = SystemClock.uptimeMillis()
        // Four events, 20 ms apart: down at x, a move halfway, a move to the full offset, and up
        // there, with y held fixed. With dx = 60 the x values are x, x+30, x+60 and x+60; dx = 0
        // makes the drag a tap.
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to dx / 2, MotionEvent.ACTION_MOVE to dx,
            MotionEvent.ACTION_UP to dx).forEachIndexed { i, (action, d) ->
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20L, action, x + d, y, 0))
        }
        // The looper is idled so that whatever the gesture posted has run before the caller reads
        // results.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Dragging the selected text along the timeline moves it; undo and redo take the move back and forth. */
    @Test
    fun timelineDragMovesTextWithUndoRedo() {
        val editor = EditorFixture.open(listOf(EditorFixture.photo(), EditorFixture.photo()))
        click(editor, R.string.video_edit_bottom_item_text)
        val text = EditorFixture.manager(editor).getEffects().filterIsInstance<OpacityEditorBean>().single()
        val start = text.range.start
        val length = text.range.duration
        val timeline = editor.findViewById<EffectEditLayout>(R.id.effect_edit)
        assertTrue(timeline.width > 0)
        // The text starts under the playhead (the middle), in the lower row.
        val x = timeline.width / 2f + length * timeline.pxPerMs / 2
        // The touch is in the lower quarter of the strip, and a dx of 1000 × pxPerMs moves the
        // text by 1000 ms.
        drag(timeline, x, timeline.height * 0.75f, 1000 * timeline.pxPerMs)
        assertEquals(start + 1000, text.range.start)
        // Moving keeps the duration; only the start shifts.
        assertEquals(length, text.range.duration)

        clickId(editor, R.id.iv_revert)
        assertEquals(start, text.range.start)
        clickId(editor, R.id.iv_restore)
        assertEquals(start + 1000, text.range.start)
    }

    /** A tap on the timeline's clip row selects that clip; dragging its end in sets its duration. */
    @Test
    fun timelineEndDragSetsClipDuration() {
        val editor = EditorFixture.open(listOf(EditorFixture.photo(), EditorFixture.photo()))
        val clip = EditorFixture.manager(editor).getMainTrack().effects.first()
        val length = clip.range.duration
        val timeline = editor.findViewById<EffectEditLayout>(R.id.effect_edit)
        // A zero-length drag is a tap, here 10 px right of the play head in the upper row.
        drag(timeline, timeline.width / 2f + 10, timeline.height * 0.25f, 0f)
        assertSame(clip, VideoEditorActivity.getGestureLayout(editor).currentEditorBean)
        // The drag starts at the first clip's end, width/2 + length × pxPerMs, in the lower row,
        // and pulls left by 1000 ms worth of pixels.
        drag(timeline, timeline.width / 2f + length * timeline.pxPerMs, timeline.height * 0.75f, -1000 * timeline.pxPerMs)
        assertEquals(length - 1000, clip.range.duration)
        clickId(editor, R.id.iv_revert)
        assertEquals(length, clip.range.duration)
    }

    /** The first sticker from the Sticker panel, and its view on the preview. */
    private fun addSticker(editor: VideoEditorActivity): View {
        click(editor, R.string.video_edit_bottom_item_sticker)
        editor.findViewById<ViewGroup>(R.id.bottom_fun_second_layout).getChildAt(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Walks the gesture layout's tree level by level: each level is the children of the
        // previous level's view groups, and takeIf ends the sequence at the first empty level.
        return generateSequence(listOf<View>(VideoEditorActivity.getGestureLayout(editor))) { level ->
            level.flatMap { v -> (v as? ViewGroup)?.let { g -> (0 until g.childCount).map { g.getChildAt(it) } } ?: emptyList() }
                .takeIf { it.isNotEmpty() }
        }.flatten().last { it !is ViewGroup && it.visibility == View.VISIBLE }
    }

    /** Dragging a sticker on the preview moves it there; undo puts it back. */
    @Test
    fun previewDragMovesStickerWithUndo() {
        val editor = EditorFixture.open(listOf(EditorFixture.photo()))
        val sticker = addSticker(editor)
        val gesture = VideoEditorActivity.getGestureLayout(editor)
        assertEquals(0f, sticker.translationX)

        // The drag starts at the preview's centre and moves 60 px right; the sticker's
        // translationX must follow to within 2 px.
        drag(gesture, gesture.width / 2f, gesture.height / 2f, 60f)
        assertEquals(60f, sticker.translationX, 2f)
        clickId(editor, R.id.iv_revert)
        assertEquals(0f, sticker.translationX, 2f)
    }

    /** After a clip is dragged one place in the clip list and ✓ is tapped, the sticker moves by touch again. */
    @Test
    fun stickerMovesAfterClipReorder() {
        val editor = EditorFixture.open(listOf(EditorFixture.photo(), EditorFixture.photo()))
        val sticker = addSticker(editor)
        clickId(editor, R.id.bottom_tab_item_back)
        click(editor, R.string.video_edit_bottom_item_trim)
        val list = editor.findViewById<ViewGroup>(R.id.bottom_fun_second_layout).getChildAt(0) as EffectListView
        val items = list.getChildAt(0) as ViewGroup
        val track = EditorFixture.manager(editor).getMainTrack()
        val first = track.effects.first()
        // A long click on the first item comes before the drag that moves it.
        items.getChildAt(0).performLongClick()
        shadowOf(Looper.getMainLooper()).idle()
        val item = items.getChildAt(0)
        // The drag runs from the first item's centre across 1.2 item widths; afterwards the
        // track's first effect must be a different one.
        drag(list, item.left + item.width / 2f, item.top + item.height / 2f, item.width * 1.2f)
        assertNotSame(first, track.effects.first())
        // The list's last child is tapped to finish the reorder.
        items.getChildAt(items.childCount - 1).performClick()
        val gesture = VideoEditorActivity.getGestureLayout(editor)
        drag(gesture, gesture.width / 2f, gesture.height / 2f, 60f)
        assertEquals(60f, sticker.translationX, 2f)
    }

    /** The strip's clip labels with their x, as its onDraw draws them. */
    private fun labels(strip: View): List<Pair<String, Float>> {
        val drawn = ArrayList<Pair<String, Float>>()
        // The bitmap only gives the canvas the strip's size. The override records each String
        // drawText call with its x and draws nothing; other drawText overloads are not recorded.
        strip.draw(object : Canvas(Bitmap.createBitmap(strip.width, strip.height, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                drawn += text to x
            }
        })
        return drawn
    }

    // Where a clip's label is drawn when its start is under the play head.
    private fun underPlayHead(strip: View) = strip.width / 2f + 4 * strip.resources.displayMetrics.density

    /** One label per clip, none at the cuts; choosing the 3rd clip in the list brings its start under the play head. */
    @Test
    fun stripLabelsOnePerClip() {
        val editor = EditorFixture.open(listOf(EditorFixture.photo(), EditorFixture.photo(), EditorFixture.video(4000L)))
        val strip = editor.findViewById<EffectEditLayout>(R.id.effect_edit)
        // Exactly three labels for three clips means nothing else is drawn at the cuts between
        // them.
        assertEquals(listOf("1", "2", "3"), labels(strip).map { it.first })

        click(editor, R.string.video_edit_bottom_item_trim)
        val list = editor.findViewById<ViewGroup>(R.id.bottom_fun_second_layout).getChildAt(0) as EffectListView
        (list.getChildAt(0) as ViewGroup).getChildAt(2).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // single fails unless exactly one label sits at the play-head x.
        assertEquals("3" to underPlayHead(strip), labels(strip).single { it.second == underPlayHead(strip) })
    }

    /** Played to the end, the strip's play head is back at the start, where the editor rewound. */
    @Test
    fun playHeadAfterTheEnd() {
        val editor = EditorFixture.open(listOf(EditorFixture.photo(), EditorFixture.photo()))
        val strip = editor.findViewById<EffectEditLayout>(R.id.effect_edit)
        clickId(editor, R.id.iv_play)
        // Looper time is advanced 7000 ms after Play; afterwards the manager's time must be back
        // at 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7000))
        assertEquals(0L, EditorFixture.manager(editor).currentTime)
        assertEquals("1" to underPlayHead(strip), labels(strip).first())
    }

    /** A tap on each cut, scrubbed under the play head, opens the transition panel for that cut. */
    @Test
    fun everyCutOpensTransitionPanel() {
        val editor = EditorFixture.open(listOf(EditorFixture.photo(), EditorFixture.photo(), EditorFixture.photo()))
        val cuts = EditorFixture.manager(editor).getMainTrack().effects.filterIsInstance<TransitionBean>()
        val strip = editor.findViewById<EffectEditLayout>(R.id.effect_edit)
        // The expected rows are the built-in transitions' names, in the order of the map's values.
        val names = BuiltinTransitions.transitions.values.map { editor.getString(it.textResId) }
        // at holds the time already brought under the play head, so each scroll covers only the
        // gap to the next cut.
        var at = 0L
        cuts.forEach { cut ->
            drag(strip, strip.width * 0.9f, strip.height * 0.25f, -(cut.range.start - at) * strip.pxPerMs)
            at = cut.range.start
            // A tap at the play head in the upper row then picks the cut that now sits under it.
            drag(strip, strip.width / 2f, strip.height * 0.25f, 0f)
            assertEquals(names, EditorUi.rowTexts(editor))
            // The first row's CutTo tag must point at this cut, so the panel edits the cut that
            // was tapped.
            assertSame(cut, (EditorUi.row(editor).first().tag as VideoEditorActivity.CutTo).effectBean)
        }
    }
}
