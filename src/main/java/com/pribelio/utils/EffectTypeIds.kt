/*
 * Gives each media kind a fixed integer id and groups some of those ids for the preview.
 */
package com.pribelio.utils

/**
 * Media type ids shared by thumbnails, effects and the timeline. EffectType is the one holder of
 * the ids; isImage/isVideo group them for the preview.
 */
object EffectTypeIds {

    @JvmStatic
    fun isImage(type: Int): Boolean {
        // Only the photo, gif and webp ids (2, 3, 4) count as images. Lottie, collage and the
        // overlay kinds are neither image nor video here.
        return type == EffectType.photoType() || type == EffectType.gifType() || type == EffectType.webpType()
    }

    @JvmStatic
    fun isVideo(type: Int): Boolean = type == EffectType.videoType()

    /**
     * The values 0 to 12 must stay distinct, because the checks above compare them by equality.
     */
    object EffectType {
        @JvmStatic fun unknownType() = 0
        @JvmStatic fun videoType() = 1
        @JvmStatic fun photoType() = 2
        @JvmStatic fun gifType() = 3
        @JvmStatic fun webpType() = 4
        @JvmStatic fun lottieType() = 5
        @JvmStatic fun collageType() = 6
        @JvmStatic fun musicType() = 7
        @JvmStatic fun textType() = 8
        @JvmStatic fun stickerType() = 9
        @JvmStatic fun overlayType() = 10
        @JvmStatic fun frameType() = 11
        @JvmStatic fun subtitleType() = 12
    }
}
