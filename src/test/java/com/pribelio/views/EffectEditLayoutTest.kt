/*
 * Drives EffectEditLayout with hand-made touch sequences and asserts, in order, the listener calls
 * it makes. One object records every callback into calls. For time and range changes it also
 * updates the effect, so later positions on the strip start from the new range. setUp fixes the
 * scale, the tracks and the layout size before any touch, so pixel offsets convert to milliseconds
 * at 10 ms per pixel.
 */
package com.pribelio.views

import android.view.MotionEvent
import android.view.View
import com.pribelio.function.editor.EditorListener
import com.pribelio.function.editor.OnEffectSelectListener
import com.pribelio.function.editor.Timeline
import com.pribelio.function.editor.core.EditState
import com.pribelio.function.editor.core.OpacityEditorBean
import com.pribelio.function.editor.core.TimeRange
import com.pribelio.ui.widget.EffectEditLayout
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The timeline strip's drag, trim and scrub arithmetic, through touches as a finger gives them.
 * The strip is 1000 x 200 px at 0.1 px/ms, the playhead in the middle (x 500); the bound effect
 * sits in the lower row (y >= 100).
 */
@RunWith(RobolectricTestRunner::class)
class EffectEditLayoutTest {
    private val calls = mutableListOf<String>()
    /**
     * The Timeline lambdas read this at each use, so a test can shorten the project just by
     * setting it.
     */
    private var total = 10_000L
    private val clip = EditState().apply { range = TimeRange(0, 10_000, 0, 10_000) }
    private val text = OpacityEditorBean.create("Hi", 1000).apply { range = TimeRange(1000, 4000, 0, 3000) }
    private lateinit var strip: EffectEditLayout

    private val recorder = object : EditorListener, EffectEditLayout.Listener, OnEffectSelectListener {
        override fun updateEffectTime(effect: EditState, targetTime: Long, newEnd: Long?, isGesture: Boolean) {
            calls += "time $targetTime..$newEnd"
            effect.moveDst(targetTime, newEnd) // as the manager does, so the strip sees the new range
        }
        override fun updateEffectRange(effect: EditState, newStart: Long, newEnd: Long, adjustEnd: Boolean) {
            calls += "range $newStart..$newEnd end=$adjustEnd"
            effect.setRangeBounds(newStart, newEnd)
        }
        override fun removeEffect(effect: EditState) { calls += "remove" }
        override fun openAlbumPicker() {}
        override fun commitEffect(bean: EditState?, resume: Boolean, fromUser: Boolean) {
            // Records the range the strip remembered before the gesture, so the test can check
            // that commits report the old range.
            calls += "commit ${bean === text} from ${strip.prevDstStartTime}..${strip.prevDstEndTime}"
        }
        override fun pausePlayback() { calls += "pause" }
        override fun seekTo(position: Long) { calls += "seek $position" }
        override fun onPlay() { calls += "play" }
        override fun onEffectSelected(bean: EditState) { calls += if (bean === text) "select text" else "select clip" }
        override fun clearSelection() { calls += "clear" }
    }

    @Before
    fun setUp() {
        strip = EffectEditLayout(RuntimeEnvironment.getApplication())
        strip.pxPerMs = 0.1f
        strip.setTracks(Timeline({ listOf(clip) }, { total }), Timeline({ listOf(text) }, { total }))
        strip.setOnEffectEditListener(recorder)
        strip.setOnDragStateListener(recorder)
        strip.setOnEffectSelectListener(recorder)
        strip.bindEffect(text)
        strip.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
        strip.layout(0, 0, 1000, 200)
    }

    /**
     * With no move points, the gesture is a tap at fromX.
     */
    private fun drag(fromX: Float, vararg toX: Float, y: Float = 150f) {
        strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, y, 0))
        toX.forEach { strip.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, it, y, 0)) }
        val upX = if (toX.isEmpty()) fromX else toX.last()
        strip.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, upX, y, 0))
    }

    @Test
    fun dragMovesTheEffectAndCommitsWithItsOldRange() {
        // EffectTimeLineBinder sizes the item from the duration: 3000 ms x 0.1 px/ms.
        assertEquals(300, strip.getChildAt(0).measuredWidth)
        // The effect spans x 600..900; its middle is dragged +200 px = +2000 ms.
        drag(750f, 950f)
        // A single move gives a single update: +200 px is +2000 ms, so 1000..4000 becomes
        // 3000..6000, followed by one commit.
        assertEquals(listOf("time 3000..6000", "commit true from 1000..4000"), calls)
        // The item follows: 3000 ms is 200 px right of the playhead.
        assertEquals(800f, strip.getChildAt(0).translationX, 0.01f)
    }

    @Test
    fun moveAndTrimStayInsideTheProjectAndKeepAMinimumLength() {
        total = 5000
        // Each gesture's updates change the text's range, so the range is restored and the strip
        // refreshed before the next gesture.
        val reset = { text.range = TimeRange(1000, 3000, 0, 2000); strip.refresh() }
        reset()
        // Spans x 600..800. A move past the end stops at 3000..5000, back past 0 stops at 0..2000.
        drag(700f, 950f, 550f)
        // The left handle pushed past the end keeps 100 ms; the right one pulled past the start too.
        reset()
        drag(600f, 1100f)
        reset()
        drag(800f, 300f)
        // Worked out: the move of +250 px asks for 3500..5500, capped to 3000..5000, and -150 px
        // from the start asks for -500..1500, raised to 0..2000. The left handle at +500 px asks
        // for start 6000, held at 3000 - 100. The right handle at -500 px asks for end -2000, held
        // at 1000 + 100. Each gesture commits once, with the range from before it.
        assertEquals(listOf(
            "time 3000..5000", "time 0..2000", "commit true from 1000..3000",
            "range 2900..3000 end=false", "commit true from 1000..3000",
            "range 1000..1100 end=true", "commit true from 1000..3000"), calls)
    }

    @Test
    fun dragOutsideTheEffectScrubsAndATapSelects() {
        // With the pause icon showing, the scrub is expected to pause, seek and then play.
        strip.showPauseIcon()
        // Puts the playhead at 1000 ms.
        strip.onPlayProgress(1000, total, false)
        // The upper row dragged -100 px: time runs forward 1000 ms; playback resumes after.
        drag(500f, 400f, y = 50f)
        // At 2000 ms the playhead is over the text (lower row) and the clip (upper row).
        drag(500f, y = 150f)
        drag(500f, y = 50f)
        // 2000 + 450 px / 0.1 = 6500 ms: nothing in the lower row there.
        drag(950f, y = 150f)
        // The taps select without seeking, so only the scrub produces a seek.
        assertEquals(listOf("pause", "seek 2000", "play", "select text", "select clip", "clear"), calls)
    }
}
