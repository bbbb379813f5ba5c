package com.pribelio.function.editor.core

/**
 * A clip on the main track; the timeline paints backgroundColor behind it when one is set.
 */
open class ColoredEffectBean : EditState() {

    var backgroundColor: Int? = null

    override fun copyTo(action: EditState): EditState {
        super.copyTo(action)
        if (action is ColoredEffectBean) action.backgroundColor = backgroundColor
        return action
    }

    override fun copyFrom(eb: EditState) {
        super.copyFrom(eb)
        if (eb is ColoredEffectBean) backgroundColor = eb.backgroundColor
    }
}
