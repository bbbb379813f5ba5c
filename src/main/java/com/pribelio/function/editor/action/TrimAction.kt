/*
 * A target action whose type is set to trim when it is constructed.
 */
package com.pribelio.function.editor.action

import com.pribelio.function.editor.core.EditState

class TrimAction(editState: EditState? = null) : TargetAction(editState) {

    init {
        type = ActionType.TYPE_TRIM
    }

}
