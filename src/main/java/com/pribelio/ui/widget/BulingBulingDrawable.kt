package com.pribelio.ui.widget

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.os.SystemClock

/**
 * Draws the wrapped icon with a light band sweeping across it now and then, so the premium entry
 * catches the eye.
 */
class BulingBulingDrawable(resources: Resources, private val drawable: Drawable) : Drawable() {
    private val bandWidth = BAND_WIDTH_DP * resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val shader = LinearGradient(0f, 0f, bandWidth, 0f,
        intArrayOf(0x00FFFFFF, 0x99FFFFFF.toInt(), 0x00FFFFFF), null, Shader.TileMode.CLAMP)
    private val shaderMatrix = Matrix()
    private val nextFrame = Runnable { invalidateSelf() }

    init {
        paint.shader = shader
    }

    override fun draw(canvas: Canvas) {
        drawable.draw(canvas)
        val bounds = bounds
        if (bounds.isEmpty) return
        // The band crosses during the first part of each period and rests for the rest of it.
        val elapsed = SystemClock.uptimeMillis() % PERIOD_MS
        if (elapsed < SWEEP_MS) {
            val travel = bounds.width() + bandWidth
            val x = bounds.left - bandWidth + travel * elapsed / SWEEP_MS
            shaderMatrix.setTranslate(x, 0f)
            shaderMatrix.postSkew(-0.3f, 0f, x, bounds.exactCenterY())
            shader.setLocalMatrix(shaderMatrix)
            canvas.save()
            canvas.clipRect(bounds)
            canvas.drawRect(bounds, paint)
            canvas.restore()
        }
        unscheduleSelf(nextFrame)
        scheduleSelf(nextFrame, SystemClock.uptimeMillis() + if (elapsed < SWEEP_MS) FRAME_MS else PERIOD_MS - elapsed)
    }

    override fun onBoundsChange(bounds: Rect) {
        drawable.bounds = bounds
    }

    override fun getIntrinsicWidth(): Int = drawable.intrinsicWidth

    override fun getIntrinsicHeight(): Int = drawable.intrinsicHeight

    override fun setAlpha(alpha: Int) {
        drawable.alpha = alpha
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        drawable.colorFilter = colorFilter
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    companion object {
        private const val BAND_WIDTH_DP = 12f
        private const val PERIOD_MS = 3000L
        private const val SWEEP_MS = 800L
        private const val FRAME_MS = 16L
    }
}
