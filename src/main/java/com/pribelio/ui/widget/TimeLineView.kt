/*
 * Holds a single content view and forces its own width to the pixel size given to
 * updateContentSize, so the caller sets the effect's length on the timeline. When setTimeLineStyle
 * marks it selected, dispatchDraw paints a frame and two solid handle bars over the content.
 * Setting isInterceptContentContainerEvent takes every touch away from the content, so the parent
 * timeline can drag or trim the effect.
 */
package com.pribelio.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import com.pribelio.function.editor.core.EditState

/**
 * One effect on the timeline: a content view (bitmap strip, text or sound bar, set up by
 * EffectTimeLineBinder) sized to the effect's duration; when styled as selected it shows a
 * frame with a trim handle at each end.
 */
class TimeLineView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    var effectBean: EditState? = null

    /**
     * When true the content view gets no touches: the timeline (drag and trim) handles them.
     */
    var isInterceptContentContainerEvent = false

    /**
     * -1 means no width has been set yet, and onMeasure then passes the parent's spec through
     * unchanged.
     */
    private var contentWidth = -1
    private var styleSelected = false
    private val density = resources.displayMetrics.density
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val handlePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    val handleWidth: Int get() = (HANDLE_WIDTH_DP * density).toInt()

    init {
        orientation = HORIZONTAL
        setWillNotDraw(false)
    }

    fun setContentView(view: View) {
        // Only one content view at a time: any earlier one is removed first.
        removeAllViews()
        addView(view)
    }

    /**
     * The content is [width] px wide, plus [fix] px; [paddingV] is the content's vertical margin.
     */
    fun updateContentSize(width: Int, fix: Int?, paddingV: Int) {
        // fix null counts as 0, and a negative sum becomes 0. For example, width 300 with fix -20
        // gives 280.
        contentWidth = (width + (fix ?: 0)).coerceAtLeast(0)
        // The view is at least twice paddingV tall, room for the margin above and below the
        // content.
        minimumHeight = paddingV * 2
        requestLayout()
    }

    fun setTimeLineStyle(selected: Boolean, color: Int) {
        styleSelected = selected
        framePaint.color = color
        framePaint.strokeWidth = 2 * density
        handlePaint.color = color
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val spec = if (contentWidth >= 0) {
            // An exact spec makes the LinearLayout exactly contentWidth wide, whatever width the
            // parent offers.
            MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY)
        } else widthMeasureSpec
        super.onMeasure(spec, heightMeasureSpec)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Returning true sends the gesture to this view's own touch handling, so the content
        // receives none of it.
        return isInterceptContentContainerEvent || super.onInterceptTouchEvent(ev)
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (!styleSelected) return
        val w = width.toFloat()
        val h = height.toFloat()
        // Inset by half the stroke, so the whole frame line falls inside the view.
        val half = framePaint.strokeWidth / 2
        canvas.drawRect(half, half, w - half, h - half, framePaint)
        // Each handle is at most half the width, so on a narrow effect the two meet without
        // overlapping. For example, 12 dp at density 2 is 24 px, but a 30 px wide view gets 15 px
        // handles.
        val hw = handleWidth.toFloat().coerceAtMost(w / 2)
        canvas.drawRect(0f, 0f, hw, h, handlePaint)
        canvas.drawRect(w - hw, 0f, w, h, handlePaint)
    }

    companion object {
        const val HANDLE_WIDTH_DP = 12
    }
}
