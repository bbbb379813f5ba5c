/*
 * Keeps a private list of clips that setEffects replaces as a whole, and takes the edit's length
 * from them.
 */
package com.pribelio.function.editor.core

/**
 * The clips a new edit starts from, each already placed on the timeline by its creator.
 */
class EffectData {

    private val effects = ArrayList<EditState>()

    fun setEffects(effects: List<EditState>) {
        // Clears first, so passing in the list that getEffects returned leaves it empty.
        this.effects.clear()
        this.effects.addAll(effects)
    }

    /**
     * Returns the backing list itself, not a copy, so it shows later setEffects calls. duration
     * gives 0 for no clips, and clips ending at 2000 and 5000 give 5000 in either order.
     */
    fun getEffects(): List<EditState> = effects

    // Up to the end of the last clip.
    val duration: Long
        get() = effects.maxOfOrNull { it.range.end } ?: 0L
}
