/*
 * Draws a font sample: a rounded rectangle filled with one of two colors by selection state, with
 * "Abc" centred on it in the font's typeface. bind stores the OnlineItem, its selection and its
 * typeface, while setSel only swaps the fill. Both colors start at 0, so setBackgroundColors must
 * be called for a visible fill.
 */
package com.pribelio.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.support.annotation.ColorRes
import android.util.AttributeSet
import android.view.View
import com.android.absbase.utils.ResourceUtils
import com.pribelio.function.font.FontDownloader
import com.pribelio.function.online.OnlineItem
import java.io.File

/**
 * A font sample ("Abc" in the font) on a rounded background that changes when selected.
 */
class FontView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    private var fontBean: OnlineItem? = null
    private var selectedState = false
    private var normalColor = 0
    private var selectedColor = 0
    private val density = resources.displayMetrics.density
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()
        textSize = 18 * density
        textAlign = Paint.Align.CENTER
    }
    private val rect = RectF()

    fun getFontBean(): OnlineItem? = fontBean

    fun setBackgroundColors(@ColorRes normal: Int, @ColorRes selected: Int) {
        // Takes color resource ids and stores the resolved colors, so onDraw does no resource
        // lookup.
        normalColor = ResourceUtils.getColor(normal)
        selectedColor = ResourceUtils.getColor(selected)
        invalidate()
    }

    fun bind(font: OnlineItem, selected: Boolean) {
        fontBean = font
        selectedState = selected
        textPaint.typeface = typefaceOf(font)
        contentDescription = font.name
        invalidate()
    }

    fun setSel(sel: Boolean) {
        selectedState = sel
        invalidate()
    }

    /**
     * A system font by its family name; a downloaded one from its file; the default while it is
     * not on disk yet.
     */
    private fun typefaceOf(font: OnlineItem): Typeface {
        if (font.isSystemFont()) {
            // Falls back to the item's name when fontName is null.
            return Typeface.create(font.fontName ?: font.name, Typeface.NORMAL)
        }
        val path = FontDownloader.fontPath(font)
        return try {
            // A missing file, or one that createFromFile rejects by throwing, gives the default
            // typeface, so a font still downloading shows a plain sample.
            if (File(path).isFile) Typeface.createFromFile(path) else Typeface.DEFAULT
        } catch (e: RuntimeException) {
            Typeface.DEFAULT
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val r = 6 * density
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        backgroundPaint.color = if (selectedState) selectedColor else normalColor
        canvas.drawRoundRect(rect, r, r, backgroundPaint)
        // Moves the baseline so the glyphs sit centred. Ascent is negative, so with ascent -17,
        // descent 4 and height 100 the baseline is 50 + 6.5 = 56.5.
        val y = height / 2f - (textPaint.descent() + textPaint.ascent()) / 2f
        canvas.drawText(SAMPLE, width / 2f, y, textPaint)
    }

    companion object {
        private const val SAMPLE = "Abc"
    }
}
