/*
 * Holds the shared state of one timeline effect: media type, selection, visibility and lock flags,
 * and a TimeRange with timeline and source bounds. Subclasses override the open hooks to apply
 * themselves to a GestureTarget at a given time, render frames, or refuse moves and trims; the
 * base versions do nothing or allow everything. copyTo and copyFrom carry identity along, so a
 * copy and its source share the same identity value. Frame listeners sit in a synchronized list
 * that subclasses can reach.
 */
package com.pribelio.function.editor.core

import android.graphics.Bitmap
import com.pribelio.ui.widget.gesture.GestureTarget
import com.pribelio.utils.EffectTypeIds
import java.util.Collections

open class EditState {

    companion object {
        /**
         * Linear step from cur toward to, with inc as a percentage: inc 25, cur 10 and to 30 give
         * 20 * 25 / 100 + 10 = 15.
         */
        fun interpolate(inc: Int, cur: Float, to: Float) = (to - cur) * inc / 100f + cur
    }

    var mediaType = EffectTypeIds.EffectType.unknownType()
    var isEnabled = true
        protected set
    var anchorTime = 0L
    var range = TimeRange(0L, 0L, 0L, 0L)
    /**
     * Starts as this object's hash code and is then overwritten only by copyTo and copyFrom.
     */
    var identity = hashCode()
        private set
    var mode = 0
    var isSelected = false
    var isMovable = true
    var isVisible = true
    var isLocked = false
    private var savedDuration = 0L
    /**
     * Synchronized so that listeners can be added and removed from more than one thread.
     */
    protected val listeners = Collections.synchronizedList(mutableListOf<FrameListener>())

    val duration: Long
        get() = range.end - range.start

    val sourceDuration: Long
        get() = range.sourceEnd - range.sourceStart

    // A function, not a property, because ThemeEffect overrides it as one.
    open fun isIdleSelected(): Boolean = mode == 0 && isSelected

    val isMoveMode: Boolean
        get() = mode == 1

    open fun onFinish() {}

    /**
     * Both ends are inclusive: with start 100 and end 300, both 100 and 300 are contained.
     */
    open fun containsTime(time: Long): Boolean {
        val dest = range
        return dest.start <= time && dest.end >= time
    }

    open fun attachView(view: GestureTarget?) {}

    open fun detachView(view: GestureTarget) {}

    open fun apply(time: Long, view: GestureTarget?, propertyChanged: Boolean) = onApply(time, view, propertyChanged)

    open fun onApply(time: Long, view: GestureTarget?, propertyChanged: Boolean) {}

    open fun canMove(start: Long?, end: Long?) = true

    open fun canTrim(start: Long?, end: Long?) = true

    // Without an explicit end the current duration is kept.
    open fun moveDst(start: Long?, end: Long? = null) {
        // The duration is read before start changes, so the length is kept: range 100 to 300 moved
        // with start 500 becomes 500 to 700. A null start keeps the current start.
        val duration = duration
        // The new start goes to the timeline start, not to the source range.
        start?.let { range.start = it }
        range.end = end ?: (duration + range.start)
    }

    /**
     * Unlike moveDst, this does not keep the duration; each bound that is given is set on its own.
     */
    open fun setRangeBounds(start: Long?, end: Long?) {
        start?.let { range.start = it }
        // The end bounds the timeline range, not the source range.
        end?.let { range.end = it }
    }

    open fun getFrameAt(time: Long, view: GestureTarget?): Bitmap? = null

    /**
     * Copies the listed fields only; anchorTime, isVisible, isLocked and listeners are left as
     * they are on the target. The saved duration is taken from the current range length.
     */
    open fun copyTo(target: EditState): EditState {
        target.mediaType = mediaType
        target.identity = identity
        target.savedDuration = duration
        target.range = range.copy()
        target.isEnabled = isEnabled
        target.mode = mode
        target.isMovable = isMovable
        target.isSelected = isSelected
        return target
    }

    /**
     * Pushes this effect's state into the view or player that shows it. Effects with nothing to
     * push keep this no-op.
     */
    open fun copyTo(target: GestureTarget?) {}

    /**
     * Returns a plain EditState unless a subclass overrides it.
     */
    open fun copy() = copyTo(EditState())

    open fun copyFrom(source: EditState) {
        mediaType = source.mediaType
        identity = source.identity
        savedDuration = source.duration
        // Writes into the existing range object instead of replacing it.
        range.copyFrom(source.range)
        isEnabled = source.isEnabled
        mode = source.mode
        isMovable = source.isMovable
        isSelected = source.isSelected
    }

    fun addListener(listener: FrameListener) {
        // Duplicates are ignored, so a listener is stored at most once through this method.
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeListener(listener: FrameListener) {
        if (listeners.contains(listener)) listeners.remove(listener)
    }

    open fun clearListeners() {
        listeners.clear()
    }

    interface FrameListener {
        fun onFrameReady(index: Int, bitmap: Bitmap)
        fun onFramesReady(bitmaps: List<Bitmap>)
    }
}
