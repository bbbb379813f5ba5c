/*
 * Callbacks a CustomNumSeekBar reports to: every value change, flagged by fromUser, plus the start
 * and end of a drag.
 */
package com.pribelio.ui.widget

/**
 * Drag callbacks of a [CustomNumSeekBar]: live values, then the start and the end of a drag.
 */
interface SeekBarChangeListener {
    fun onProgressChanged(seekBar: CustomNumSeekBar, progress: Int, fromUser: Boolean)
    fun onStartTrackingTouch(seekBar: CustomNumSeekBar)
    fun onStopTrackingTouch(seekBar: CustomNumSeekBar)
}
