package com.pribelio.function.editor.core

import com.pribelio.plugins.theme.Style

/**
 * The transition at one cut between clips; a null style means the theme's transition style.
 */
class TransitionBean(var style: Style? = null) : EditState() {

    // The bottom panel the editor opens for a cut: 2, the transitions (1 is the intro, 3 the outro).
    val index = 2

    override fun copyTo(action: EditState): EditState {
        super.copyTo(action)
        if (action is TransitionBean) action.style = style
        return action
    }

    override fun copy() = copyTo(TransitionBean(style)) as TransitionBean

    override fun copyFrom(eb: EditState) {
        super.copyFrom(eb)
        if (eb is TransitionBean) style = eb.style
    }
}
