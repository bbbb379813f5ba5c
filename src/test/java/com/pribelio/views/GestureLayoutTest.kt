/*
 * Drives CustomGestureFrameLayout with multi-pointer touches over a square preview. It checks both
 * what the layer records and how the overlay view moves. Every action the layer reports is
 * collected as a MoveAction, while selection and removal go to calls. Each gesture is undone by
 * passing the action's parent back to onActionApplied. That also puts the view at rest, so the
 * next gesture and the corner tap start from known positions.
 */
package com.pribelio.views

import android.view.MotionEvent
import android.view.View
import com.pribelio.function.AspectRatio
import com.pribelio.function.editor.EditorListener
import com.pribelio.function.editor.OnEffectSelectListener
import com.pribelio.function.editor.Timeline
import com.pribelio.function.editor.action.ActionHistory
import com.pribelio.function.editor.action.ActionType
import com.pribelio.function.editor.action.BaseAction
import com.pribelio.function.editor.action.MoveAction
import com.pribelio.function.editor.core.EditState
import com.pribelio.function.editor.core.OpacityEditorBean
import com.pribelio.ui.widget.gesture.CustomGestureFrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The preview's gesture layer: a finished move or pinch is one MoveAction whose parent puts the
 * overlay back; the delete mark removes the selected overlay.
 */
@RunWith(RobolectricTestRunner::class)
class GestureLayoutTest {

    @Test
    fun gesturesRecordUndoableMovesAndTheDeleteMarkRemoves() {
        val text = OpacityEditorBean.create("Hi", 0)
        val actions = mutableListOf<MoveAction>()
        val calls = mutableListOf<String>()
        val preview = CustomGestureFrameLayout(RuntimeEnvironment.getApplication())
        preview.setOnAddActionListener(object : ActionHistory.ActionListener {
            // A report of any other action type fails the test with a ClassCastException.
            override fun onAction(action: BaseAction) { actions += action as MoveAction }
        })
        preview.setOnEffectSelectListener(object : OnEffectSelectListener {
            override fun onEffectSelected(bean: EditState) { calls += "select ${bean === text}" }
            override fun clearSelection() { calls += "clear" }
        })
        preview.setOnEffectEditListener(object : EditorListener {
            override fun updateEffectTime(effect: EditState, targetTime: Long, newEnd: Long?, isGesture: Boolean) {}
            override fun updateEffectRange(effect: EditState, newStart: Long, newEnd: Long, adjustEnd: Boolean) {}
            override fun removeEffect(effect: EditState) { calls += "remove ${effect === text}" }
            override fun openAlbumPicker() {}
        })
        preview.setTracks(Timeline({ emptyList() }, { 3000L }), Timeline({ listOf(text) }, { 3000L }))
        // A square frame, so the video area is the whole 1000 px layout.
        preview.applyRatio(0, AspectRatio.allRatios().first { it.value == "1:1" })
        preview.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        preview.layout(0, 0, 1000, 1000)
        // The layout must hold a view for the text; the !! fails otherwise.
        val view = preview.getView(text)!!

        // One finger drags the text from the centre +100 px: 0.6 of the 1000 px video area.
        touch(preview, MotionEvent.ACTION_DOWN, 500f to 500f)
        touch(preview, MotionEvent.ACTION_MOVE, 600f to 500f)
        touch(preview, MotionEvent.ACTION_UP, 600f to 500f)
        // There is exactly one action for the whole drag, not one per move. Worked out: +100 px of
        // 1000 is +0.1, so the centre 0.5 becomes 0.6 and y stays 0.5.
        val move = actions.single()
        assertEquals(listOf(ActionType.TYPE_MOVE, 0.5f, 0.6f, 0.5f), listOf(move.type, move.startX, move.endX, move.endY))
        // The view itself follows the finger during the gesture.
        assertEquals(100f, view.translationX, 0.01f)
        preview.onActionApplied(move.parent!!)
        assertEquals(0f, view.translationX, 0.01f)

        // Two fingers 400 px apart, then 800 px apart and turned a quarter: scale 2, 90 degrees.
        touch(preview, MotionEvent.ACTION_DOWN, 300f to 500f)
        // The pointer index 1 is shifted into the action, so this is the second finger going down.
        touch(preview, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300f to 500f, 700f to 500f)
        // Worked out: the fingers go from 400 px apart on a horizontal line to 800 px apart on a
        // vertical one. That gives scale 800 / 400 = 2 and a turn of 90 degrees.
        touch(preview, MotionEvent.ACTION_MOVE, 300f to 500f, 300f to 1300f)
        touch(preview, MotionEvent.ACTION_UP, 300f to 500f)
        // The pinch adds one action after the move, so it is the last one.
        val pinch = actions.last()
        assertEquals(listOf(ActionType.TYPE_ROTATE, 2f, 90f), listOf(pinch.type, pinch.scaleX, pinch.rotation))
        assertEquals(listOf(2f, 90f), listOf(view.scaleX, view.rotation))
        preview.onActionApplied(pinch.parent!!)
        assertEquals(listOf(1f, 0f), listOf(view.scaleX, view.rotation))

        // The delete mark sits on the selection box's top-left corner.
        touch(preview, MotionEvent.ACTION_DOWN, view.left.toFloat() to view.top.toFloat())
        touch(preview, MotionEvent.ACTION_UP, view.left.toFloat() to view.top.toFloat())
        // The text is selected once, before the mark's tap removes it and clears the selection.
        assertEquals(listOf("select true", "remove true", "clear"), calls)
        assertNull(preview.currentEditorBean)
    }

    /**
     * Pointer ids follow the order of points, with 0 first; all events share time 0 and unit
     * precision.
     */
    private fun touch(view: View, action: Int, vararg points: Pair<Float, Float>) {
        val props = Array(points.size) { i -> MotionEvent.PointerProperties().apply { id = i } }
        val coords = Array(points.size) { i ->
            MotionEvent.PointerCoords().apply { x = points[i].first; y = points[i].second }
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, points.size, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }
}
