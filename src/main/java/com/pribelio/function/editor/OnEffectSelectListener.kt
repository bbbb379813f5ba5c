/*
 * Notified when an effect is selected or the selection is cleared.
 */
package com.pribelio.function.editor

import com.pribelio.function.editor.core.EditState

interface OnEffectSelectListener {
    fun onEffectSelected(bean: EditState)

    fun clearSelection()
}
