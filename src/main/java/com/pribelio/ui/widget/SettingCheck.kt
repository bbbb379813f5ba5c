/*
 * Draws a pill-shaped on/off switch whose track colour and thumb side both follow one checked
 * flag. setCheck stores the flag and invalidates, and onDraw reads it, so a tap alone changes
 * nothing until a click listener calls setCheck.
 */
package com.pribelio.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * An on/off switch. A tap only reaches the click listener, which flips it with setCheck.
 */
class SettingCheck @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    private var checked = false
    private val density = resources.displayMetrics.density
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val rect = RectF()

    init {
        // Makes the view take taps and deliver them to its click listener.
        isClickable = true
    }

    fun setCheck(checked: Boolean) {
        this.checked = checked
        invalidate()
    }

    fun isChecked(): Boolean = checked

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Asks for 44 x 24 dp. resolveSize returns the parent's size when the spec is exact and
        // caps the request at an AT_MOST limit.
        setMeasuredDimension(resolveSize((44 * density).toInt(), widthMeasureSpec),
            resolveSize((24 * density).toInt(), heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val h = height.toFloat()
        rect.set(0f, 0f, width.toFloat(), h)
        trackPaint.color = if (checked) ON_COLOR else OFF_COLOR
        canvas.drawRoundRect(rect, h / 2, h / 2, trackPaint)
        // The thumb's radius leaves a 2 dp ring of track around it. Its centre sits h/2 in from
        // the left or right end: for example, at 48 x 24 px it lands at x 12 when off and x 36
        // when on.
        val r = h / 2 - 2 * density
        val cx = if (checked) width - h / 2 else h / 2
        canvas.drawCircle(cx, h / 2, r, thumbPaint)
    }

    companion object {
        private const val ON_COLOR = 0xFF4CAF50.toInt()
        private const val OFF_COLOR = 0xFF757575.toInt()
    }
}
