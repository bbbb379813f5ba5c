/*
 * Drags each handle of SoundTrimView over a 10 s bar and checks the reported deltas, the callbacks
 * around each drag and the final times.
 */
package com.pribelio.views

import android.view.MotionEvent
import android.view.View
import com.pribelio.ui.widget.SoundTrimView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SoundTrimViewTest {

    @Test
    fun handlesReportSignedChangesAndKeepOneSecond() {
        val app = RuntimeEnvironment.getApplication()
        val calls = mutableListOf<String>()
        val trim = SoundTrimView(app)
        // 10000 ms over the 1000 px bar is 10 ms a pixel.
        trim.duration = 10_000
        trim.setOnTimeChangeListener(object : SoundTrimView.Listener {
            override fun onTrimStart(trimStart: Boolean, trimEnd: Boolean) { calls += "start $trimStart $trimEnd" }
            override fun onTrimEnd(trimStart: Boolean, trimEnd: Boolean) { calls += "end $trimStart $trimEnd" }
            override fun onTimeChanged(trimStart: Boolean, trimEnd: Boolean, delta: Long) { calls += "$delta" }
        })
        // The bar is 1000 px between the two 12 dp handles: 10 ms a pixel.
        val hs = 12 * app.resources.displayMetrics.density
        // The handles sit outside the bar, so the view is the bar plus both handle widths, and
        // every touch x below is shifted by hs.
        val width = (1000 + 2 * hs).toInt()
        trim.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
        trim.layout(0, 0, width, 100)

        // The start handle: +300 px, back 100 px, then far past the end, where it stops at 9000.
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 300f, MotionEvent.ACTION_MOVE to 200f,
            MotionEvent.ACTION_MOVE to 2000f, MotionEvent.ACTION_MOVE to 2100f, MotionEvent.ACTION_UP to 2100f)
            .forEach { (action, x) -> trim.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, hs + x, 50f, 0)) }
        // The end handle can't come closer either.
        listOf(MotionEvent.ACTION_DOWN to 1000f, MotionEvent.ACTION_MOVE to 500f, MotionEvent.ACTION_UP to 500f)
            .forEach { (action, x) -> trim.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, hs + x, 50f, 0)) }

        // Worked out: +300 px is +3000 ms, and back 100 px is -1000. At 2000 px the start would be
        // 20000, but it stops at 10000 - 1000 = 9000, a delta of 7000 from 2000. The move to 2100
        // and the end handle's drag change nothing and report no delta.
        assertEquals(listOf("start true false", "3000", "-1000", "7000", "end true false",
            "start false true", "end false true"), calls)
        assertEquals(listOf(9000L, 10_000L), listOf(trim.startTime, trim.endTime))
    }
}
