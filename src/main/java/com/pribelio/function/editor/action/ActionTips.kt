/*
 * Builds user-facing tip strings for editor actions and shows them as toasts. Resource strings go
 * through getCachedString, which keeps them in a map held by a SoftReference, so the garbage
 * collector may drop the whole cache and it is then rebuilt on demand. buildTip picks a prefix
 * string from the media type and hands it to buildMessage, which appends an optional suffix string
 * and free text; showTip then displays the result.
 */
package com.pribelio.function.editor.action

import android.content.Context
import com.android.absbase.utils.DebugUtils
import com.android.absbase.utils.ResourceUtils
import com.android.absbase.utils.ToastUtils
import com.pribelio.R
import com.pribelio.utils.EffectTypeIds
import java.lang.ref.SoftReference
import java.util.HashMap

object ActionTips {

    private var cache = SoftReference(HashMap<Int, String>())

    /**
     * Returns the string for a resource id, loading it through ResourceUtils on a miss and storing
     * it in the map; if the soft reference was cleared, a fresh map is created and installed
     * first.
     */
    private fun getCachedString(messageId: Int): String {
        var cachedMap = cache.get()
        val targetValue: String?
        if (cachedMap == null) {
            cachedMap = HashMap()
            cache = SoftReference(cachedMap)
            targetValue = null
        } else {
            targetValue = cachedMap[messageId]
        }
        return if (targetValue == null) ResourceUtils.getString(messageId).apply { cachedMap[messageId] = this } else targetValue
    }

    /**
     * A missing suffix id or text becomes an empty string, so with only a prefix id the result is
     * just the prefix string.
     */
    fun buildMessage(prefixId: Int, suffixId: Int? = null, otherStr: String? = null) =
        getCachedString(prefixId) + (suffixId?.let { getCachedString(it) } ?: "") + (otherStr ?: "")

    // Block body: Kotlin 2 allows no return inside an expression body.
    fun buildTip(mediaType: Int, suffixId: Int? = null, otherStr: String? = null): String {
        return (when {
            mediaType == EffectTypeIds.EffectType.videoType() ||
                    mediaType == EffectTypeIds.EffectType.photoType() ||
                    mediaType == EffectTypeIds.EffectType.gifType() ||
                    mediaType == EffectTypeIds.EffectType.lottieType() ||
                    mediaType == EffectTypeIds.EffectType.collageType() -> {
                R.string.action_tips_prefix_clip
            }
            mediaType == EffectTypeIds.EffectType.musicType() -> R.string.action_tips_prefix_music
            mediaType == EffectTypeIds.EffectType.textType() -> R.string.action_tips_prefix_text
            mediaType == EffectTypeIds.EffectType.stickerType() -> R.string.action_tips_prefix_sticker
            else -> {
                // Unknown media types skip buildMessage: debug builds return a raw diagnostic
                // string, and other builds get null, so the function yields an empty string.
                if (DebugUtils.isDebug()) return "Debug: mediaType: $mediaType, suffixResId: $suffixId: otherInfo:$otherStr"
                else null
            }
        })?.let { buildMessage(it, suffixId, otherStr) } ?: ""
    }

    /**
     * Only null counts as missing text, and the placeholder toast appears only in debug builds.
     */
    fun showTip(context: Context, text: String?) {
        if (text != null) ToastUtils.Companion.show(context, text)
        else if (DebugUtils.isDebug()) ToastUtils.Companion.show(context, "test: no tips")
    }

}
