/*
 * Holds one theme part's frames, frame durations and overlay beans. destroy frees them and leaves
 * the object marked, so that ThemeManager knows to call load.
 */
package com.pribelio.plugins.theme

import android.graphics.Bitmap

/**
 * One animated part of a theme (intro, outro or transition): its frames and the overlays built
 * from them.
 */
class Style {
    var bitmaps: List<Bitmap> = emptyList()
    var durations: List<Long> = emptyList()
    var delay = 0L
    var duration = 0L
    var styleType = ""
    var textConfig: Array<ThemeConfig.ThemeTextConfig>? = null
    var bean: IDynamicBean? = null
    var textBean: IDynamicTextBean? = null

    /**
     * Set only by destroy and never cleared, so a destroyed Style stays destroyed.
     */
    var isRecycled = false
        private set

    // Frees the frames; the plugin's load() builds a fresh style afterwards.
    fun destroy() {
        bean?.destroy()
        textBean?.destroy()
        // Bitmaps already recycled are skipped, and a second destroy finds empty lists and null
        // beans.
        bitmaps.forEach { if (!it.isRecycled) it.recycle() }
        bitmaps = emptyList()
        durations = emptyList()
        bean = null
        textBean = null
        isRecycled = true
    }
}
