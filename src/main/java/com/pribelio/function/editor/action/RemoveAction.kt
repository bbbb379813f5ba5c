/*
 * A target action of type remove that carries the index of the removed element.
 */
package com.pribelio.function.editor.action

import com.pribelio.function.editor.core.EditState

open class RemoveAction(editState: EditState? = null) : TargetAction(editState) {
    /**
     * Stays 0 until setIndex is called.
     */
    private var index: Int = 0

    init {
        type = ActionType.TYPE_REMOVE
    }

    fun setIndex(i: Int) {
        this.index = i
    }

    fun getIndex(): Int = index

}
