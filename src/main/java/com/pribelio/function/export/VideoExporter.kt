/*
 * Exports a project to a video file by drawing each frame into one reused bitmap and passing it to
 * FrameEncoder. export() resets the cancel flag, calls render() and reports through the Listener.
 * render() sizes the frame with outputSize() and steps time at FRAME_RATE. For each frame it
 * paints black, then the clip under that time, then the theme's active beans, then the gesture
 * target's overlays. The volatile cancelled flag is the only state shared with other threads, so
 * cancel() may be called from any thread while an export runs.
 */
package com.pribelio.function.export

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import com.pribelio.function.AspectRatio
import com.pribelio.function.editor.core.EffectData
import com.pribelio.function.editor.core.ThemeEffect
import com.pribelio.ui.dialog.SaveDialog
import com.pribelio.ui.widget.gesture.CustomGestureFrameLayout
import com.pribelio.ui.widget.gesture.EffectContainerLayout
import com.pribelio.ui.widget.gesture.GestureTarget
import java.io.File

/**
 * Renders the project frame by frame (clip, theme overlays, then the gesture layer's texts and
 * stickers) at the chosen quality and ratio, and encodes the frames into a file. Runs on the
 * caller's (background) thread; one export at a time.
 */
object VideoExporter {

    interface Listener {
        fun onStart()
        fun onFinish(result: ExportResult)
    }

    private const val FRAME_RATE = 25
    private const val JPEG_QUALITY = 90

    /**
     * Written by cancel() on another thread and read before each frame, which is why it is
     * volatile.
     */
    @Volatile
    private var cancelled = false

    // The running export stops before its next frame and reports CODE_CANCELLED.
    fun cancel() {
        cancelled = true
    }

    fun export(
        theme: ThemeEffect?,
        src: EffectData,
        dst: AspectRatio,
        target: GestureTarget?,
        outPath: String,
        quality: SaveDialog.Quality,
        listener: Listener
    ) {
        // Cleared first, so a cancel left over from an earlier export doesn't stop this one.
        cancelled = false
        listener.onStart()
        val file = File(outPath)
        // Any exception from rendering or encoding becomes CODE_FAILED instead of reaching the
        // caller, so the listener always gets onFinish after onStart.
        val result = try {
            render(theme, src, dst, target, file, quality)
        } catch (e: Exception) {
            ExportResult(ExportResult.CODE_FAILED, null)
        }
        // Nothing half-written is left behind.
        if (result.code != ExportResult.CODE_OK) file.delete()
        listener.onFinish(result)
    }

    // The short side is the quality's height, e.g. 720 gives 1280x720 for 16:9 and 720x1280 for 9:16.
    fun outputSize(ratio: AspectRatio, quality: SaveDialog.Quality): Pair<Int, Int> {
        val short = quality.height
        // For 4:3 at 720 this gives 720 * 4 / 3 = 960; integer division drops any fraction.
        val long = short * maxOf(ratio.width, ratio.height) / minOf(ratio.width, ratio.height)
        // Encoders want even sizes.
        val even = { v: Int -> v - v % 2 }
        // even() takes one off an odd size, e.g. 1281 becomes 1280. Landscape and square ratios
        // put the long side first.
        return if (ratio.width >= ratio.height) Pair(even(long), even(short)) else Pair(even(short), even(long))
    }

    private fun render(
        theme: ThemeEffect?,
        src: EffectData,
        dst: AspectRatio,
        target: GestureTarget?,
        file: File,
        quality: SaveDialog.Quality
    ): ExportResult {
        val duration = src.duration
        // A clip without length yields no frames, and this returns before the output file is
        // opened.
        if (duration <= 0L) return ExportResult(ExportResult.CODE_FAILED, null)
        val (width, height) = outputSize(dst, quality)
        file.parentFile?.mkdirs()
        // From here the file exists, so any later exit relies on export() to delete it unless the
        // result is CODE_OK.
        val encoder = FrameEncoder(file, JPEG_QUALITY)
        val frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(frame)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        // The preview's setting: Crop fills the frame, Frame fits the clip whole.
        val crop = (target as? CustomGestureFrameLayout)?.ratioType == CustomGestureFrameLayout.RATIO_TYPE_CROP
        // Both ends are counted: 2000 ms at 25 fps gives 2000 * 25 / 1000 + 1 = 51 frames, at 0,
        // 40, ..., 2000 ms.
        val frames = duration * FRAME_RATE / 1000 + 1
        try {
            for (i in 0 until frames) {
                // Checked before each frame, so a cancel takes effect once the frame being drawn
                // is finished.
                if (cancelled) return ExportResult(ExportResult.CODE_CANCELLED, null)
                // Milliseconds of frame i, e.g. frame 3 is at 3 * 1000 / 25 = 120 ms.
                val time = i * 1000 / FRAME_RATE
                // Clears what the previous frame left in the shared bitmap; times with no clip
                // stay black.
                canvas.drawColor(Color.BLACK)
                // The clip under this time; at a cut the later clip wins, as in the preview.
                src.getEffects().lastOrNull { it.containsTime(time) }?.getFrameAt(time, target)?.let {
                    drawFrame(canvas, it, width, height, crop, paint)
                }
                // Theme beans draw over the clip, and the target's texts and stickers go on top of
                // everything.
                theme?.collectActiveBeans(time)?.forEach { it.draw(canvas, paint, width, height, null) }
                target?.drawOverlays(canvas, time, width, height)
                encoder.encodeFrame(frame)
            }
        } finally {
            encoder.finish()
            frame.recycle()
        }
        return ExportResult(ExportResult.CODE_OK, file.absolutePath)
    }

    // Placed by the preview's own rule, so the saved frame shows what the preview showed.
    private fun drawFrame(canvas: Canvas, bitmap: Bitmap, width: Int, height: Int, crop: Boolean, paint: Paint) {
        val src = Rect()
        val dst = RectF()
        EffectContainerLayout.computeFrameRects(bitmap.width, bitmap.height, width, height, crop, src, dst)
        canvas.drawBitmap(bitmap, src, dst, paint)
    }
}
