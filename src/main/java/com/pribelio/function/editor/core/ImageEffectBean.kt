/*
 * Holds a photo's file path and a bitmap that is decoded and downsampled on first use. getFrameAt
 * decodes on demand, and onApply pushes the frame into the clip's view while the play head is
 * inside its range. Copies share the path but not the bitmap, and copyFrom drops the cache only
 * when the path changes.
 */
package com.pribelio.function.editor.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.pribelio.ui.bean.ThumbnailBean
import com.pribelio.ui.widget.gesture.EffectContainerLayout
import com.pribelio.ui.widget.gesture.GestureTarget
import com.pribelio.utils.EffectTypeIds

/**
 * A photo clip (also GIF and WebP, shown by their first frame). It shows the same picture for
 * its whole range.
 */
class ImageEffectBean : ColoredEffectBean() {

    var path = ""
        private set
    private var bitmap: Bitmap? = null

    init {
        mediaType = EffectTypeIds.EffectType.photoType()
    }

    // Decoded once, at most MAX_SIDE on its longer side.
    override fun getFrameAt(time: Long, view: GestureTarget?): Bitmap? {
        // A cached bitmap is reused until it is recycled; after that it is decoded again.
        bitmap?.let { if (!it.isRecycled) return it }
        // The first pass reads only the size, so the sample can be chosen without decoding any
        // pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        var sample = 1
        // Doubles the sample until the longer side fits. A side of 5000 tries 5000, then 2500,
        // then 1250, so the sample is 4. An unreadable file gives null, and each later call tries
        // again.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE) sample *= 2
        bitmap = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
        return bitmap
    }

    // Only the clip under the play head puts its frame into the preview.
    override fun onApply(time: Long, view: GestureTarget?, propertyChanged: Boolean) {
        if (!containsTime(time)) return
        (view?.getView(this) as? EffectContainerLayout)?.setFrameBitmap(getFrameAt(time, view))
    }

    override fun copyTo(target: EditState): EditState {
        super.copyTo(target)
        // The bitmap is not copied, so each copy decodes its own.
        if (target is ImageEffectBean) target.path = path
        return target
    }

    override fun copy() = copyTo(ImageEffectBean()) as ImageEffectBean

    override fun copyFrom(source: EditState) {
        super.copyFrom(source)
        if (source is ImageEffectBean && source.path != path) {
            path = source.path
            // Dropping the cache makes the next getFrameAt decode the new file.
            bitmap = null
        }
    }

    companion object {
        // A photo shows for this long.
        const val DEFAULT_DURATION = 3000L
        private const val MAX_SIDE = 1920

        fun create(thumbnail: ThumbnailBean, offset: Long): ImageEffectBean {
            val bean = ImageEffectBean()
            // A null path becomes "", which decodes to nothing.
            bean.path = thumbnail.path ?: ""
            // Covers offset..offset+3000 on the timeline and 0..3000 of the source.
            bean.range = TimeRange(offset, offset + DEFAULT_DURATION, 0L, DEFAULT_DURATION)
            return bean
        }
    }
}
