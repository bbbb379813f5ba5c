package com.pribelio.function.editor.action

import com.pribelio.function.editor.core.EditState

/**
 * No type is assigned, so it stays TYPE_UNKNOWN; every list is null until set.
 */
class MultiListAction(editState: EditState? = null) : TargetAction(editState) {
    // Elements may be null: a theme action stores (item, plugin) and either can be absent.
    var inputs: List<Any?>? = null
    var temps: List<Any?>? = null
    var outputs: List<Any?>? = null
}
