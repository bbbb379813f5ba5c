/*
 * Base editor action holding a type tag, display texts and an optional parent; by default it
 * matches any non-null action.
 */
package com.pribelio.function.editor.action

open class BaseAction {

    var type = ActionType.TYPE_UNKNOWN
    var title: String? = null
    var hint: String? = null
    var parent: BaseAction? = null

    open fun matches(action: BaseAction?) = action != null

}
