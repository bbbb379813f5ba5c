package com.pribelio.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet

/**
 * The editor's seek bar with a round thumb.
 */
class CircleSeekBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : CustomNumSeekBar(context, attrs) {

    override fun drawThumb(canvas: Canvas, x: Float, cy: Float) {
        canvas.drawCircle(x, cy, thumbRadius, progressPaint)
    }
}
