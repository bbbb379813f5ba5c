package com.pribelio.function.editor.action

import com.pribelio.function.editor.core.EditState

/**
 * No type is assigned, so it stays TYPE_UNKNOWN; every list is null until set.
 */
class MultiListAction(editState: EditState? = null) : TargetAction(editState) {
    var inputs: ArrayList<Any>? = null
    var temps: ArrayList<Any>? = null
    var outputs: ArrayList<Any>? = null
}
