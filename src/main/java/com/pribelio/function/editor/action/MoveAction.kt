/*
 * Records a move of an edit state: list indices, start and end coordinates, and scale, rotation
 * and alpha. Its type is set to move at construction.
 */
package com.pribelio.function.editor.action

import com.pribelio.function.editor.core.EditState

class MoveAction : BaseAction() {

    var target: EditState? = null
    var fromIndex: Int? = null
    var toIndex: Int? = null
    var srcIndex: Int? = null
    var dstIndex: Int? = null

    var startX: Float? = null
    var startY: Float? = null
    var endX: Float? = null
    var endY: Float? = null

    var scaleX: Float? = null
    var rotation: Float? = null
    var alpha: Float? = null

    init {
        type = ActionType.TYPE_MOVE
    }

    override fun matches(action: BaseAction?) = if (super.matches(action) && action is MoveAction) {
        // Targets are compared by identity rather than by reference, so a copy made with
        // EditState.copyTo matches its source, and two null targets also match. Every other field
        // must be equal, with null equal only to null. Any action that is not a MoveAction never
        // matches.
        action.target?.identity == target?.identity &&
                action.fromIndex == fromIndex &&
                action.toIndex == toIndex &&
                action.srcIndex == srcIndex &&
                action.dstIndex == dstIndex &&
                action.startY == startY &&
                action.startX == startX &&
                action.endX == endX &&
                action.endY == endY &&
                action.scaleX == scaleX &&
                action.rotation == rotation &&
                action.alpha == alpha
    } else false
}
