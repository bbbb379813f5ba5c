/*
 * Shows a trimmed part of a video file as a clip. getFrameAt maps timeline time to a source
 * position and reads the nearest sync frame through a MediaMetadataRetriever, which is opened on
 * first use and kept until onFinish or a change of path. onApply pushes that frame to the clip's
 * view while the play head is inside the range. Copies carry path and volume but not the
 * retriever, so each copy opens its own.
 */
package com.pribelio.function.editor.core

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import com.pribelio.ui.bean.ThumbnailBean
import com.pribelio.ui.widget.gesture.EffectContainerLayout
import com.pribelio.ui.widget.gesture.GestureTarget
import com.pribelio.utils.EffectTypeIds

/**
 * A video clip: range.sourceStart..sourceEnd is the trimmed part of the video, played at
 * range.start..end on the timeline.
 */
class VideoEffectBean : ColoredEffectBean() {

    var path = ""
        private set
    // The clip's own sound, 0..255, 128 = as recorded (the editor's original volume).
    var volume = EffectGroup.DEFAULT_VOLUME
    private var retriever: MediaMetadataRetriever? = null

    init {
        mediaType = EffectTypeIds.EffectType.videoType()
    }

    // The frame of the video that plays at timeline time; null when the file can't be read.
    override fun getFrameAt(time: Long, view: GestureTarget?): Bitmap? {
        // Opened once and cached. If setDataSource throws, nothing is cached and null is returned,
        // so the next call tries again.
        val r = retriever ?: try {
            MediaMetadataRetriever().also { it.setDataSource(path); retriever = it }
        } catch (e: Exception) {
            return null
        }
        // Times before the start clamp to the trim start. With start 5000 and sourceStart 2000,
        // time 4000 gives 2000 and time 7000 gives 4000.
        val sourceTime = range.sourceStart + (time - range.start).coerceAtLeast(0L)
        return try {
            // The range is in milliseconds and the retriever takes microseconds, hence times 1000.
            // OPTION_CLOSEST_SYNC returns the nearest key frame, not the exact one.
            r.getFrameAtTime(sourceTime * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        } catch (e: Exception) {
            null
        }
    }

    override fun onApply(time: Long, view: GestureTarget?, propertyChanged: Boolean) {
        if (!containsTime(time)) return
        (view?.getView(this) as? EffectContainerLayout)?.setFrameBitmap(getFrameAt(time, view))
    }

    override fun onFinish() {
        super.onFinish()
        // Frees the retriever; a later getFrameAt opens a new one.
        retriever?.release()
        retriever = null
    }

    override fun copyTo(target: EditState): EditState {
        super.copyTo(target)
        if (target is VideoEffectBean) {
            target.path = path
            target.volume = volume
        }
        return target
    }

    override fun copy() = copyTo(VideoEffectBean()) as VideoEffectBean

    override fun copyFrom(source: EditState) {
        super.copyFrom(source)
        if (source is VideoEffectBean) {
            // The retriever is kept when the path is unchanged. A new path closes it, so the next
            // frame comes from the new file.
            if (source.path != path) {
                path = source.path
                retriever?.release()
                retriever = null
            }
            volume = source.volume
        }
    }

    companion object {
        // Used when the video's length can't be read.
        const val FALLBACK_DURATION = 3000L

        fun create(thumbnail: ThumbnailBean, offset: Long): VideoEffectBean {
            val bean = VideoEffectBean()
            bean.path = thumbnail.path ?: ""
            var length = thumbnail.duration
            // A length of zero or less falls back to the file's metadata and then to 3000, so a
            // video that can't be read covers offset..offset+3000.
            if (length <= 0L) length = readDuration(bean.path)
            if (length <= 0L) length = FALLBACK_DURATION
            bean.range = TimeRange(offset, offset + length, 0L, length)
            return bean
        }

        private fun readDuration(path: String): Long {
            val r = MediaMetadataRetriever()
            return try {
                r.setDataSource(path)
                // Missing or non-numeric metadata gives 0, as do errors, and the retriever is
                // released in every case.
                r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            } catch (e: Exception) {
                0L
            } finally {
                r.release()
            }
        }
    }
}
