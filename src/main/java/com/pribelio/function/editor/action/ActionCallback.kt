/*
 * One callback, given the restored action and whether it ran as an undo or a redo.
 */
package com.pribelio.function.editor.action

/**
 * Told by VideoEditorManager after an undo or redo step, with the values to put back already in
 * appliedValue / temps.
 */
interface ActionCallback {
    fun onActionApplied(action: BaseAction?, undo: Boolean, redo: Boolean)
}
