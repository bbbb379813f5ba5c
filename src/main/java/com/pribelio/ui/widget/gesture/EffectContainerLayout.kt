/*
 * Paints the preview area in four layers: the listener's onPreDraw output, the current frame
 * bitmap, the listener's onDraw output, and then the child views on top. The frame bitmap and the
 * crop mode are the only state. Changing either just schedules a redraw, and every pass recomputes
 * the source and destination rectangles from them.
 */
package com.pribelio.ui.widget.gesture

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * The video area of the preview: draws the frame a clip rendered, then the theme's overlays
 * (through [OnAssistDrawListener]), then its child views (text and sticker overlays).
 */
class EffectContainerLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private var assistDrawListener: OnAssistDrawListener? = null
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * srcRect and dstRect are reused on every pass and overwritten by computeFrameRects, so
     * drawing allocates no rectangles.
     */
    private val srcRect = Rect()
    private val dstRect = RectF()

    var frameBitmap: Bitmap? = null
        private set

    /**
     * true: the frame fills the area and is cropped; false: the whole frame fits inside it.
     */
    var cropFrame = false
        set(value) {
            field = value
            invalidate()
        }

    init {
        setWillNotDraw(false)
        clipChildren = true
    }

    fun setOnAssistDrawListener(l: OnAssistDrawListener?) {
        assistDrawListener = l
    }

    /**
     * The bitmap is kept by reference. postInvalidate lets a decoder thread hand over a frame,
     * while the cropFrame setter calls invalidate and so belongs on the main thread.
     */
    fun setFrameBitmap(bitmap: Bitmap?) {
        frameBitmap = bitmap
        postInvalidate()
    }

    override fun dispatchDraw(canvas: Canvas) {
        assistDrawListener?.onPreDraw(canvas, width, height, tag)
        // A recycled or empty bitmap is skipped rather than drawn, and the size check also keeps
        // computeFrameRects from dividing by zero. The listener layers are drawn either way.
        frameBitmap?.takeIf { !it.isRecycled && it.width > 0 && it.height > 0 }?.let { bmp ->
            computeFrameRects(bmp.width, bmp.height, width, height, cropFrame, srcRect, dstRect)
            canvas.drawBitmap(bmp, srcRect, dstRect, framePaint)
        }
        assistDrawListener?.onDraw(canvas, width, height, tag)
        // Calling super last draws the child overlays above both the frame and the listener's
        // onDraw output.
        super.dispatchDraw(canvas)
    }

    interface OnAssistDrawListener {
        fun onDraw(canvas: Canvas?, width: Int, height: Int, tag: Any?)
        fun onPreDraw(canvas: Canvas?, width: Int, height: Int, tag: Any?)
    }

    companion object {
        /**
         * Fit: the whole bitmap, centred, letterboxed. Crop: the centre part of the bitmap with
         * the area's aspect, filling it. E.g. 200x100 into 100x100: fit draws it at y 25..75,
         * crop takes x 50..150 of the bitmap.
         */
        @JvmStatic
        fun computeFrameRects(bw: Int, bh: Int, w: Int, h: Int, crop: Boolean, src: Rect, dst: RectF) {
            if (crop) {
                // Crop scales by the larger ratio so both sides are covered, then maps the area
                // back to bitmap pixels. Truncation and coerceAtMost keep the source rectangle
                // inside the bitmap.
                val scale = maxOf(w.toFloat() / bw, h.toFloat() / bh)
                val sw = (w / scale).toInt().coerceAtMost(bw)
                val sh = (h / scale).toInt().coerceAtMost(bh)
                val sx = (bw - sw) / 2
                val sy = (bh - sh) / 2
                src.set(sx, sy, sx + sw, sy + sh)
                dst.set(0f, 0f, w.toFloat(), h.toFloat())
            } else {
                // Fit scales by the smaller ratio and centres the result: 100x200 into 300x300
                // gives scale 1.5, a 150x300 image drawn at x 75..225.
                val scale = minOf(w.toFloat() / bw, h.toFloat() / bh)
                val dw = bw * scale
                val dh = bh * scale
                src.set(0, 0, bw, bh)
                dst.set((w - dw) / 2f, (h - dh) / 2f, (w + dw) / 2f, (h + dh) / 2f)
            }
        }
    }
}
