/*
 * Holds a sticker's source as either a file path or a ready bitmap. The bitmap getter decodes the
 * file on first read and decodes it again once the cached bitmap is recycled. getFrameAt gives the
 * same bitmap at every time. Copies share the path and the very same Bitmap object, so recycling
 * it in one affects all of them until each decodes again from its path.
 */
package com.pribelio.function.editor.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.pribelio.ui.widget.gesture.GestureTarget
import com.pribelio.utils.EffectTypeIds

/**
 * A sticker over the video, from a file or a ready bitmap. The gesture layer draws it where the
 * user put it.
 */
class StickerEditorBean : EditState() {

    var path: String? = null
        private set
    var bitmap: Bitmap? = null
        get() {
            // A sticker made from a bitmap has no path, so once that bitmap is recycled this reads
            // as null.
            if (field == null || field?.isRecycled == true) field = path?.let { BitmapFactory.decodeFile(it) }
            return field
        }
        private set
    var animated = false
        private set

    init {
        mediaType = EffectTypeIds.EffectType.stickerType()
    }

    override fun getFrameAt(time: Long, view: GestureTarget?): Bitmap? = bitmap

    override fun copyTo(target: EditState): EditState {
        super.copyTo(target)
        if (target is StickerEditorBean) {
            target.path = path
            // Reading bitmap here runs the getter, which may decode the file before the reference
            // is stored in the target.
            target.bitmap = bitmap
            target.animated = animated
        }
        return target
    }

    override fun copy() = copyTo(StickerEditorBean()) as StickerEditorBean

    override fun copyFrom(source: EditState) {
        super.copyFrom(source)
        if (source is StickerEditorBean) {
            path = source.path
            bitmap = source.bitmap
            animated = source.animated
        }
    }

    companion object {
        // A new sticker shows for this long.
        const val DEFAULT_DURATION = 3000L

        // data is a file path or a Bitmap; anything else gives a sticker with nothing to draw.
        fun create(data: Any?, startTime: Long, animated: Boolean): StickerEditorBean {
            val bean = StickerEditorBean()
            // Any other type leaves both path and bitmap null.
            when (data) {
                is String -> bean.path = data
                is Bitmap -> bean.bitmap = data
            }
            bean.animated = animated
            // Covers startTime..startTime+3000 on the timeline and 0..3000 of the source.
            bean.range = TimeRange(startTime, startTime + DEFAULT_DURATION, 0L, DEFAULT_DURATION)
            return bean
        }
    }
}
