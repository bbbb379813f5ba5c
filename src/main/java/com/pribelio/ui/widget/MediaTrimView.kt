/*
 * Draws a clip's trim bar and lets the user drag its start or end handle. xOf and timeAt convert
 * between times and x positions over a window fixed by setEffectBean. A touch near a handle picks
 * it, and each move clamps the new time with trim, redraws and reports it through onTimeChanging.
 * Release reports the final start and end through onTimeChanged. The clip's range is only read
 * here, and callers apply the reported times.
 */
package com.pribelio.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.pribelio.function.editor.core.EditState

/**
 * A clip's trim bar. The bar spans what the clip can show, from its start for the longer of its
 * length and its source length; the two handles mark the kept start and end (timeline ms).
 */
class MediaTrimView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    private var effectBean: EditState? = null
    private var listener: OnTimeChangeListener? = null
    private var arrowColor = Color.WHITE
    /**
     * The times shown across the bar; start and end are the handles, kept inside this window by
     * trim.
     */
    private var windowStart = 0L
    private var windowEnd = 0L
    private var start = 0L
    private var end = 0L
    private var draggingStart = false
    private var draggingEnd = false
    private val density = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        minimumHeight = (56 * density).toInt()
    }

    fun setEffectBean(bean: EditState?) {
        effectBean = bean
        if (bean != null) {
            start = bean.range.start
            end = bean.range.end
            windowStart = start
            // For example, a clip starting at 1000 with duration 3000 and source length 8000 gets
            // the window 1000..9000.
            windowEnd = start + maxOf(bean.duration, bean.sourceDuration)
        } else {
            start = 0L
            end = 0L
            windowStart = 0L
            windowEnd = 0L
        }
        invalidate()
    }

    fun setArrowColor(color: Int) {
        arrowColor = color
        invalidate()
    }

    /** [sic] the callers' spelling. */
    fun setOnTimeChangeListener(l: OnTimeChangeListener?) {
        listener = l
    }

    /** Forgets the clip and any drag, as when the trim panel closes. */
    fun reset() {
        draggingStart = false
        draggingEnd = false
        setEffectBean(null)
    }

    /**
     * Handle width in px; the bar is inset by it on each side, so a handle at either window edge
     * is still drawn inside the view.
     */
    private val handle get() = 14 * density
    private fun barLeft() = paddingLeft + handle
    private fun barRight() = width - paddingRight - handle

    private fun xOf(time: Long): Float {
        val span = windowEnd - windowStart
        if (span <= 0) return barLeft()
        // Maps the window linearly onto the bar. At density 1, with width 300 and no padding, the
        // bar is 14..286, so 2500 in window 0..10000 lands at 14 + 272 × 0.25 = 82.
        return barLeft() + (barRight() - barLeft()) * (time - windowStart) / span
    }

    /**
     * The inverse of xOf, with no clamping: an x outside the bar gives a time outside the window,
     * which trim then limits.
     */
    private fun timeAt(x: Float): Long {
        val w = barRight() - barLeft()
        if (w <= 0) return windowStart
        return windowStart + ((x - barLeft()) / w * (windowEnd - windowStart)).toLong()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (effectBean == null) return
        val top = paddingTop.toFloat()
        val bottom = (height - paddingBottom).toFloat()
        paint.style = Paint.Style.FILL
        paint.color = Color.argb(0x44, 0xFF, 0xFF, 0xFF)
        canvas.drawRect(barLeft(), top, barRight(), bottom, paint)
        val l = xOf(start)
        val r = xOf(end)
        paint.color = Color.argb(0x99, 0xFF, 0xFF, 0xFF)
        canvas.drawRect(l, top, r, bottom, paint)
        paint.color = arrowColor
        // The start handle sits left of its time and the end handle right of its time, so neither
        // covers the kept part.
        canvas.drawRect(l - handle, top, l, bottom, paint)
        canvas.drawRect(r, top, r + handle, bottom, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val bean = effectBean ?: return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val ds = Math.abs(event.x - xOf(start))
                val de = Math.abs(event.x - xOf(end))
                // A touch within two handle widths of a handle picks it; when both qualify the
                // nearer one wins, and a tie goes to the start.
                draggingStart = ds <= handle * 2 && ds <= de
                draggingEnd = !draggingStart && de <= handle * 2
                // Returning false on down gives up the whole gesture, so a touch away from both
                // handles moves nothing.
                if (!draggingStart && !draggingEnd) return false
                parent?.requestDisallowInterceptTouchEvent(true)
                listener?.onTouchStart(draggingStart, draggingEnd)
            }
            MotionEvent.ACTION_MOVE -> {
                val times = trim(draggingStart, timeAt(event.x), start, end, windowStart, windowEnd)
                start = times[0]
                end = times[1]
                invalidate()
                listener?.onTimeChanging(draggingStart, draggingEnd, if (draggingStart) start else end)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                // Flags a handle as changed only if the result differs from the clip's range, so a
                // release with no real change reports false for both.
                val moved = start != bean.range.start || end != bean.range.end
                listener?.onTimeChanged(draggingStart && moved, draggingEnd && moved, start, end)
                draggingStart = false
                draggingEnd = false
            }
        }
        return true
    }

    interface OnTimeChangeListener {
        fun onTouchStart(isStart: Boolean, isEnd: Boolean)
        fun onTimeChanged(isStart: Boolean, isEnd: Boolean, start: Long, end: Long)
        fun onTimeChanging(isStart: Boolean, isEnd: Boolean, time: Long)
    }

    companion object {
        const val MIN_DURATION = 500L

        /**
         * Moves the start (or the end) to [time], kept inside the window and at least
         * MIN_DURATION from the other handle. E.g. window 0..10000, 2000..6000: the end to 5800
         * gives 2000..5800, the start to 5800 gives 5500..6000.
         */
        fun trim(isStart: Boolean, time: Long, start: Long, end: Long, windowStart: Long, windowEnd: Long): LongArray {
            return if (isStart) {
                // The last coerceAtLeast lets the window win over MIN_DURATION: with window
                // 0..10000 and end 300, end - 500 is -200, which is raised to 0.
                longArrayOf(time.coerceAtLeast(windowStart).coerceAtMost(end - MIN_DURATION).coerceAtLeast(windowStart), end)
            } else {
                // The end is capped at the window edge, so start 9800 gives 10300 capped to 10000;
                // the outer maxOf keeps it at start when start is past windowEnd.
                longArrayOf(start, time.coerceAtMost(windowEnd).coerceAtLeast(start + MIN_DURATION).coerceAtMost(maxOf(windowEnd, start)))
            }
        }
    }
}
