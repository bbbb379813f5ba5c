/*
 * Decodes local images, first frames of local videos, and drawable resources into bitmaps. It
 * saves memory by sampling during the decode and scaling afterwards. A file that BitmapFactory
 * can't read is retried as a video through loadVideoFrame. sampleSizeFor and scaleBitmap are the
 * sizing steps the public decoders share.
 */
package com.pribelio.utils

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import com.android.absbase.App
import java.io.File

object BitmapUtils {

    /**
     * Decodes a local image, or the first frame of a local video, at 1/sampleSize of its size.
     * Null when the file is missing or unreadable.
     */
    @JvmStatic
    @JvmOverloads
    fun loadBitmap(path: String?, sampleSize: Int = 1): Bitmap? {
        if (path.isNullOrEmpty() || !File(path).isFile) return null
        val options = BitmapFactory.Options()
        options.inSampleSize = Math.max(1, sampleSize)
        // A null decode means the file is not an image, so it is tried as a video and shrunk by
        // the same factor.
        return BitmapFactory.decodeFile(path, options) ?: loadVideoFrame(path, options.inSampleSize)
    }

    /**
     * Decodes a local image (or a video's first frame) no smaller than reqWidth x reqHeight than
     * needed, sampling down by powers of two.
     */
    @JvmStatic
    fun decodeFile(path: String?, reqWidth: Int, reqHeight: Int): Bitmap? {
        if (path.isNullOrEmpty() || !File(path).isFile) return null
        val bounds = BitmapFactory.Options()
        bounds.inJustDecodeBounds = true
        // This pass reads only the header into outWidth and outHeight. A value of 0 or less means
        // BitmapFactory can't read the file.
        BitmapFactory.decodeFile(path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            // The video frame is taken at full size and then fitted into the requested box,
            // keeping its aspect.
            return loadVideoFrame(path, 1)?.let { scaleBitmap(it, reqWidth, reqHeight, 1) }
        }
        val options = BitmapFactory.Options()
        options.inSampleSize = sampleSizeFor(bounds.outWidth, bounds.outHeight, reqWidth, reqHeight)
        return BitmapFactory.decodeFile(path, options)
    }

    /**
     * Decodes the drawable named prefix + id from the sticker's resources ("pkg:drawable/name" for a
     * pack; a plain name is looked up in the app's package); reqWidth/reqHeight of 0 keep the full size.
     */
    @JvmStatic
    @JvmOverloads
    fun decodeSticker(res: Resources, prefix: String, id: Int, reqWidth: Int = 0, reqHeight: Int = 0): Bitmap? {
        // The app's package is used only when the name carries no package of its own.
        val resId = res.getIdentifier(prefix + id, "drawable", App.getContext().packageName)
        if (resId == 0) return null
        return try {
            val bounds = BitmapFactory.Options()
            bounds.inJustDecodeBounds = true
            BitmapFactory.decodeResource(res, resId, bounds)
            val options = BitmapFactory.Options()
            // With reqWidth or reqHeight at 0, sampleSizeFor returns 1, so the drawable is decoded
            // whole and returned unscaled.
            options.inSampleSize = sampleSizeFor(bounds.outWidth, bounds.outHeight, reqWidth, reqHeight)
            val bitmap = BitmapFactory.decodeResource(res, resId, options) ?: return null
            if (reqWidth > 0 && reqHeight > 0) scaleBitmap(bitmap, reqWidth, reqHeight, 1) else bitmap
        } catch (e: Resources.NotFoundException) {
            null
        }
    }

    /**
     * Mode 0 scales to exactly width x height; any other mode keeps the aspect ratio inside that
     * box. A non-positive size returns the bitmap as it is.
     */
    @JvmStatic
    fun scaleBitmap(bitmap: Bitmap?, width: Int, height: Int, mode: Int): Bitmap? {
        if (bitmap == null || width <= 0 || height <= 0) return bitmap
        if (bitmap.width <= 0 || bitmap.height <= 0) return bitmap
        var w = width
        var h = height
        if (mode != 0) {
            // In fit mode, 400x200 into 100x100 gives scale 0.25 and a 100x50 result. Each side is
            // at least 1 pixel.
            val scale = Math.min(width.toFloat() / bitmap.width, height.toFloat() / bitmap.height)
            w = Math.max(1, Math.round(bitmap.width * scale))
            h = Math.max(1, Math.round(bitmap.height * scale))
        }
        // The same instance comes back when no resize is needed, so callers can't count on getting
        // a new bitmap.
        if (w == bitmap.width && h == bitmap.height) return bitmap
        return Bitmap.createScaledBitmap(bitmap, w, h, true)
    }

    private fun sampleSizeFor(width: Int, height: Int, reqWidth: Int, reqHeight: Int): Int {
        var sample = 1
        if (reqWidth <= 0 || reqHeight <= 0) return sample
        // Doubles the factor while both halved sides still reach the request. For 4000x3000 at
        // 1000x1000 it stops at 2 (2000x1500), since 4 would leave only 750 rows.
        while (width / (sample * 2) >= reqWidth && height / (sample * 2) >= reqHeight) {
            sample *= 2
        }
        return sample
    }

    private fun loadVideoFrame(path: String, sampleSize: Int): Bitmap? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            val frame = retriever.getFrameAtTime(0) ?: return null
            // Mode 0 scales each side to exactly 1/sampleSize, matching what inSampleSize does for
            // images.
            if (sampleSize > 1) scaleBitmap(frame, frame.width / sampleSize, frame.height / sampleSize, 0) else frame
        } catch (e: RuntimeException) {
            null
        } finally {
            // Failures while releasing are ignored, so they neither replace the result nor escape
            // from finally.
            try {
                retriever.release()
            } catch (e: Exception) {
                // Releasing a retriever that failed to open has nothing to free.
            }
        }
    }
}
