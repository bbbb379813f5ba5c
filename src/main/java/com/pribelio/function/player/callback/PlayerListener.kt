/*
 * Lets a view follow playback: play or pause icon, end of playback, position and total.
 */
package com.pribelio.function.player.callback

/**
 * Playback events of VideoEditorManager's clock.
 */
interface PlayerListener {
    fun showPauseIcon()

    fun showPlayIcon()

    fun onPlaybackEnded()

    fun onPlayProgress(current: Long, total: Long, requestSeekBar: Boolean)
}
