/*
 * Both properties call their lambdas on every read, so each read gives the project's current
 * effects and length, not a snapshot.
 */
package com.pribelio.function.editor

import com.pribelio.function.editor.core.EditState

/**
 * A live view of part of the project (a track): the effects it holds now, and the project length.
 */
class Timeline(private val source: () -> List<EditState>, private val length: () -> Long) {

    val effects: List<EditState>
        get() = source()

    val duration: Long
        get() = length()
}
