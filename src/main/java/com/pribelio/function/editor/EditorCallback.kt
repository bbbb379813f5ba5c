/*
 * Lets the timeline strip report a refresh, a change of effect ids along with the previous ids,
 * and a changed effect.
 */
package com.pribelio.function.editor

import com.pribelio.function.editor.core.EditState

/**
 * State notifications from the timeline strip.
 */
interface EditorCallback {
    fun onEditorRefresh()

    fun onEffectIdsChanged(prevEffectBeanIds: List<Int>)

    fun onEffectBeanChanged(bean: EditState)
}
