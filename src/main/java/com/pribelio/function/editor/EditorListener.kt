/*
 * Receives effect edits: a move to a new time with an optional new end, a range change, a removal,
 * and a request to pick from the album.
 */
package com.pribelio.function.editor

import com.pribelio.function.editor.core.EditState

/**
 * Edits made on an effect in the timeline strip or the gesture layer.
 */
interface EditorListener {
    fun updateEffectTime(effect: EditState, targetTime: Long, newEnd: Long?, isGesture: Boolean)

    fun updateEffectRange(effect: EditState, newStart: Long, newEnd: Long, adjustEnd: Boolean)

    fun removeEffect(effect: EditState)

    fun openAlbumPicker()
}
