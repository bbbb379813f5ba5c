/*
 * Integer codes for the kinds of edit, compared as plain ints. The values are distinct and run
 * from 0 to 18 with no gaps.
 */
package com.pribelio.function.editor.action

/**
 * Kinds of undoable edit; BaseAction.type holds one of these and ActionHistory picks the tip from it.
 */
object ActionType {
    const val TYPE_UNKNOWN = 0
    const val TYPE_ADD = 1
    const val TYPE_REMOVE = 2
    const val TYPE_MOVE = 3
    const val TYPE_ROTATE = 4
    const val TYPE_SWAP = 5
    const val TYPE_TRIM = 6
    const val TYPE_DURATION = 7
    const val TYPE_TEXT_INPUT = 8
    const val TYPE_TEXT_BACKGROUND = 9
    const val TYPE_TEXT_ALIGN = 10
    const val TYPE_COLOR = 11
    const val TYPE_OPACITY = 12
    const val TYPE_FONT_CHANGE = 13
    const val TYPE_FORMAT = 14
    const val TYPE_LAYOUT_BACKGROUND = 15
    const val TYPE_REPLACE = 16
    const val TYPE_VOLUME_CHANGE = 17
    /**
     * The highest code; a new kind needs a value not used above.
     */
    const val TYPE_THEME = 18
}
