package com.pribelio.function.editor.core

import com.pribelio.plugins.theme.Style

/**
 * The transition at one cut between clips: index is the cut (0 = between the first two clips).
 * A null style means the theme's transition style.
 */
class TransitionBean(val index: Int, var style: Style? = null) : EditState() {

    override fun copyTo(action: EditState): EditState {
        super.copyTo(action)
        if (action is TransitionBean) action.style = style
        return action
    }

    override fun copy() = copyTo(TransitionBean(index, style)) as TransitionBean

    override fun copyFrom(eb: EditState) {
        super.copyFrom(eb)
        if (eb is TransitionBean) style = eb.style
    }
}
