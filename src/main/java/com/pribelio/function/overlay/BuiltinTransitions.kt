/*
 * Describes the built-in none, white and black transitions and builds each into a frame-sequence
 * Style loaded from an asset folder. findTransition and getIconResId look entries up by type key.
 * reloadStyle destroys an entry's current Style and stores a freshly built one, and releaseStyles
 * destroys and clears every stored Style. The Style lives in a var on the shared info objects, so
 * the map's entries are changed in place.
 */
package com.pribelio.function.overlay

import android.graphics.Bitmap
import com.android.absbase.AppContext
import com.pribelio.R
import com.pribelio.plugins.ResourceLoader
import com.pribelio.plugins.theme.Style

object BuiltinTransitions {
    /**
     * Each key equals its entry's styleType; "0" has no asset folder and a frame duration of zero.
     */
    val transitions: Map<String, BuiltinTransitionInfo> = mapOf(
        "0" to BuiltinTransitionInfo(
            styleType = "0",
            iconResId = R.drawable.icon_edit_transfer_none,
            textResId = R.string.video_edit_bottom_theme_item_cut_to_none,
            assetsPath = "",
            singleDuration = 0
        ),
        "1" to BuiltinTransitionInfo(
            styleType = "1",
            iconResId = R.drawable.icon_edit_transfer_white,
            textResId = R.string.video_edit_bottom_theme_item_cut_to_white,
            assetsPath = "transition/white",
            singleDuration = 30
        ),
        "2" to BuiltinTransitionInfo(
            styleType = "2",
            iconResId = R.drawable.icon_edit_transfer_black,
            textResId = R.string.video_edit_bottom_theme_item_cut_to_black,
            assetsPath = "transition/black",
            singleDuration = 30
        )
    )

    fun findTransition(transitionType: String): BuiltinTransitionInfo? {
        return transitions[transitionType]
    }

    fun reloadStyle(info: BuiltinTransitionInfo): Boolean {
        val oldStyle = info.style
        oldStyle?.destroy()
        info.style = buildStyle(info)
        return info.style != null
    }

    fun getIconResId(transitionType: String): Int {
        // Unknown types fall back to the none icon.
        return transitions[transitionType]?.iconResId ?: R.drawable.icon_edit_transfer_none
    }

    fun releaseStyles() {
        transitions.values.forEach { info ->
            info.style?.destroy()
            info.style = null
        }
    }

    private fun buildStyle(info: BuiltinTransitionInfo): Style {
        val context = AppContext.getContext()
        val resources = context.resources
        val assets = resources.assets

        // File names are sorted so frames play in name order; a missing folder or any exception
        // while listing gives no frames.
        val fileNames = try {
            // An empty path ("none") would list the assets' root as frames.
            val files = if (info.assetsPath.isEmpty()) null else assets.list(info.assetsPath)
            if (!files.isNullOrEmpty()) {
                files.sort()
                files.map { ResourceLoader.joinPath(info.assetsPath, it) }
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        }

        val bitmaps = ArrayList<Bitmap>(fileNames.size)
        val durations = ArrayList<Long>(fileNames.size)
        var totalDuration = 0L

        // Every frame is shown for the same duration
        if (fileNames.isNotEmpty()) {
            // With the white transition's singleDuration of 30 and, say, 10 frames, each frame
            // gets 30 and the total is 300.
            val singleDuration = info.singleDuration.toLong()
            for (path in fileNames) {
                bitmaps.add(ResourceLoader.loadBitmap(resources, path))
                durations.add(singleDuration)
                totalDuration += singleDuration
            }
        }

        val style = Style()
        style.bitmaps = bitmaps
        style.durations = durations
        style.delay = 0L
        style.duration = totalDuration
        style.styleType = info.styleType
        style.textConfig = null

        // The bean is attached only when at least one frame loaded, so the none transition's Style
        // has no bean and a duration of 0.
        if (bitmaps.isNotEmpty()) {
            style.bean = ImageSequenceBean(bitmaps, durations, totalDuration)
        }

        return style
    }

    /**
     * Describes one transition; only style can change, set by reloadStyle and cleared by
     * releaseStyles.
     */
    data class BuiltinTransitionInfo(
        val styleType: String,
        val iconResId: Int,
        val textResId: Int,
        val assetsPath: String,
        val singleDuration: Int,
        var style: Style? = null
    )
}
