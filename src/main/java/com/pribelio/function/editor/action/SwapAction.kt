/*
 * An action of type swap that holds two index lists, both empty at the start.
 */
package com.pribelio.function.editor.action

open class SwapAction : BaseAction() {
    var leftIndices: List<Int> = ArrayList()
    var rightIndices: List<Int> = ArrayList()

    init {
        type = ActionType.TYPE_SWAP
    }
}
