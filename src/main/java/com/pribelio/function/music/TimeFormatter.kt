/*
 * Formats millisecond times as zero-padded minutes and seconds, e.g. 125000 gives 02:05.
 */
package com.pribelio.function.music

import java.util.Locale

/**
 * Playback times as mm:ss.
 */
object TimeFormatter {

    fun format(ms: Int): String = format(ms.toLong())

    // Negative times show as 00:00; minutes keep counting past 59.
    fun format(ms: Long): String {
        // Fractions of a second are dropped, so 59999 ms shows 00:59.
        val seconds = if (ms > 0) ms / 1000 else 0
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60)
    }
}
