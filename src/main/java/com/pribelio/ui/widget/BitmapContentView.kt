package com.pribelio.ui.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import com.pribelio.function.editor.core.EditState
import com.pribelio.function.editor.core.StickerEditorBean

/**
 * The timeline content of a picture-like effect: its first frame repeated along the width.
 */
class BitmapContentView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    private var bitmap: Bitmap? = null
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val src = Rect()
    private val dst = Rect()

    fun setData(effectBean: EditState) {
        bitmap = effectBean.getFrameAt(effectBean.range.start, null)
            ?: (effectBean as? StickerEditorBean)?.bitmap
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bmp = bitmap
        val h = height - paddingTop - paddingBottom
        if (bmp == null || bmp.isRecycled || bmp.height <= 0 || h <= 0) {
            canvas.drawColor(EMPTY_COLOR)
            return
        }
        val tile = tileWidth(bmp.width, bmp.height, h)
        src.set(0, 0, bmp.width, bmp.height)
        var x = paddingLeft
        while (x < width - paddingRight) {
            dst.set(x, paddingTop, x + tile, paddingTop + h)
            canvas.drawBitmap(bmp, src, dst, paint)
            x += tile
        }
    }

    companion object {
        private const val EMPTY_COLOR = 0xFF555555.toInt()

        /** A tile keeps the bitmap's shape at the view's height: 200x100 at 50 gives 100. */
        fun tileWidth(bw: Int, bh: Int, h: Int): Int = maxOf(1, h * bw / bh)
    }
}
