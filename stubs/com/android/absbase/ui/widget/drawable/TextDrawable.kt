// Stand-in for the in-house base library's com.android.absbase.ui.widget.drawable.TextDrawable (no
// registry serves it): a drawable that draws one line of text centred in its bounds.
package com.android.absbase.ui.widget.drawable

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.util.TypedValue

class TextDrawable(context: Context) : Drawable() {
    private val resources = context.resources
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textAlign = Paint.Align.CENTER
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, context.resources.displayMetrics)
    }
    private var text: CharSequence = ""

    fun setText(text: CharSequence) {
        this.text = text
        invalidateSelf()
    }

    fun setTextColor(color: Int) {
        paint.color = color
        invalidateSelf()
    }

    fun setTextSize(unit: Int, size: Float) {
        paint.textSize = TypedValue.applyDimension(unit, size, resources.displayMetrics)
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        val area = bounds
        // The baseline is moved down by half the glyph height so the text sits in the middle.
        val baseline = area.exactCenterY() - (paint.descent() + paint.ascent()) / 2
        canvas.drawText(text, 0, text.length, area.exactCenterX(), baseline, paint)
    }

    override fun getIntrinsicWidth(): Int = Math.ceil(paint.measureText(text, 0, text.length).toDouble()).toInt()

    override fun getIntrinsicHeight(): Int = Math.ceil((paint.descent() - paint.ascent()).toDouble()).toInt()

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Drawable")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
