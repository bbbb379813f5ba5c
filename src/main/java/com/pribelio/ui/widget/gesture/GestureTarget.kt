package com.pribelio.ui.widget.gesture

import android.graphics.Canvas
import android.view.View
import com.pribelio.function.editor.core.EditState

/**
 * What the editor's beans render into: the preview (and the exporter's frames) of the editor.
 */
interface GestureTarget {

    /**
     * The view that shows [effect]: an overlay's own view once it was added as a target, else
     * the video area.
     */
    fun getView(effect: EditState): View?

    /**
     * Called before the beans are applied for the frame at [timeMs], so overlays outside their
     * range are hidden.
     */
    fun setTime(timeMs: Long)

    /**
     * Draws the overlays of [timeMs] at their place, scaled to a frame of [width] x [height];
     * callable off the main thread.
     */
    fun drawOverlays(canvas: Canvas, timeMs: Long, width: Int, height: Int)
}
