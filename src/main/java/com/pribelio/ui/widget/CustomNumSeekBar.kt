package com.pribelio.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.pribelio.R

/**
 * A horizontal seek bar from 0 to max that shows its value as a number above the thumb.
 */
open class CustomNumSeekBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    private var max = 100
    private var progress = 0
    private var listener: SeekBarChangeListener? = null
    private val density = resources.displayMetrics.density

    protected val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(0x66, 0xFF, 0xFF, 0xFF)
        strokeWidth = 3 * density
        strokeCap = Paint.Cap.ROUND
    }
    protected val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        strokeWidth = 3 * density
        strokeCap = Paint.Cap.ROUND
    }
    protected val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 11 * density
        textAlign = Paint.Align.CENTER
    }
    protected val thumbRadius = 8 * density

    init {
        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, R.styleable.CustomNumSeekBar)
            max = a.getInt(R.styleable.CustomNumSeekBar_maxProgress, max).coerceAtLeast(1)
            a.recycle()
        }
        minimumHeight = (40 * density).toInt()
    }

    fun setProgress(progress: Int) {
        this.progress = progress.coerceIn(0, max)
        invalidate()
    }

    fun getProgress(): Int = progress

    fun setOnSeekBarChangeListener(l: SeekBarChangeListener?) {
        listener = l
    }

    protected fun trackLeft() = paddingLeft + thumbRadius

    protected fun trackRight() = width - paddingRight - thumbRadius

    protected fun thumbX() = trackLeft() + (trackRight() - trackLeft()) * progress / max

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cy = height * 0.65f
        canvas.drawLine(trackLeft(), cy, trackRight(), cy, trackPaint)
        val x = thumbX()
        canvas.drawLine(trackLeft(), cy, x, cy, progressPaint)
        drawThumb(canvas, x, cy)
        canvas.drawText(progress.toString(), x, cy - thumbRadius - 4 * density, textPaint)
    }

    protected open fun drawThumb(canvas: Canvas, x: Float, cy: Float) {
        canvas.drawRect(x - thumbRadius / 2, cy - thumbRadius, x + thumbRadius / 2, cy + thumbRadius, progressPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                listener?.onStartTrackingTouch(this)
                trackTo(event.x)
            }
            MotionEvent.ACTION_MOVE -> trackTo(event.x)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                trackTo(event.x)
                parent?.requestDisallowInterceptTouchEvent(false)
                listener?.onStopTrackingTouch(this)
            }
        }
        return true
    }

    private fun trackTo(x: Float) {
        val value = valueAt(x, trackLeft(), trackRight(), max)
        if (value != progress) {
            progress = value
            invalidate()
            listener?.onProgressChanged(this, value, true)
        }
    }

    companion object {
        /**
         * The value under x on a track from left to right, rounded: e.g. x 75 on 0..100 with
         * max 255 gives 191.
         */
        fun valueAt(x: Float, left: Float, right: Float, max: Int): Int {
            if (right <= left) return 0
            val fraction = ((x - left) / (right - left)).coerceIn(0f, 1f)
            return Math.round(fraction * max)
        }
    }
}
