/*
 * Holds one optional theme Style for a cut and copies it by reference in both directions.
 */
package com.pribelio.function.editor.core

import com.pribelio.plugins.theme.Style

/**
 * The transition at one cut between clips; a null style means the theme's transition style.
 */
class TransitionBean(var style: Style? = null) : EditState() {

    // The bottom panel the editor opens for a cut: 2, the transitions (1 is the intro, 3 the outro).
    val index = 2

    override fun copyTo(target: EditState): EditState {
        super.copyTo(target)
        if (target is TransitionBean) target.style = style
        return target
    }

    /**
     * The style is passed to the constructor and set again by copyTo; both give the same
     * reference.
     */
    override fun copy() = copyTo(TransitionBean(style)) as TransitionBean

    override fun copyFrom(source: EditState) {
        super.copyFrom(source)
        if (source is TransitionBean) style = source.style
    }
}
