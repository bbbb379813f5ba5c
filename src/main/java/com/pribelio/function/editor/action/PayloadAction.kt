/*
 * A target action that keeps an old, a new and an applied value of any type.
 */
package com.pribelio.function.editor.action

import com.pribelio.function.editor.core.EditState

class PayloadAction(editState: EditState? = null) : TargetAction(editState) {

    var oldValue: Any? = null
    var newValue: Any? = null
    var appliedValue: Any? = null

}
