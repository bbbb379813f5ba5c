/*
 * Adds one optional colour to EditState and carries it through both copy directions, so copies and
 * restored states keep it.
 */
package com.pribelio.function.editor.core

/**
 * A clip on the main track; the timeline paints backgroundColor behind it when one is set.
 */
open class ColoredEffectBean : EditState() {

    /**
     * null means no colour is painted.
     */
    var backgroundColor: Int? = null

    override fun copyTo(target: EditState): EditState {
        super.copyTo(target)
        // Copied only when the target is also coloured; other targets get just what super copies.
        if (target is ColoredEffectBean) target.backgroundColor = backgroundColor
        return target
    }

    override fun copyFrom(source: EditState) {
        super.copyFrom(source)
        if (source is ColoredEffectBean) backgroundColor = source.backgroundColor
    }
}
