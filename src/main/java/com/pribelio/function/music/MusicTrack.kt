/*
 * Wraps one MediaPlayer for one song. prepare() creates the player lazily and synchronously on the
 * first play() or seekTo(). release() drops it, so the next call prepares again. While playing,
 * progressTick runs on the main looper every PROGRESS_INTERVAL ms and reports the position in ms
 * to the listener; it stops itself once playback stops.
 */
package com.pribelio.function.music

import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper

/**
 * Plays one song with MediaPlayer and reports progress to its listener while playing. The player
 * is prepared on first use and kept until release().
 */
class MusicTrack(val song: SongInfo) {

    interface Listener {
        fun onLoadStart()
        fun onComplete()
        fun onError(err: String)
        fun onProgress(progress: Int)
    }

    private var player: MediaPlayer? = null
    private var listener: Listener? = null
    private var volume = 1f
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Re-posts itself only while the player is playing, so pausing, completion or release ends the
     * chain.
     */
    private val progressTick = object : Runnable {
        override fun run() {
            val p = player ?: return
            if (p.isPlaying) {
                listener?.onProgress(p.currentPosition)
                handler.postDelayed(this, PROGRESS_INTERVAL)
            }
        }
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun isPlaying(): Boolean = player?.isPlaying == true

    // Starts (or resumes) at positionMs inside the song.
    fun play(positionMs: Long) {
        val p = prepare() ?: return
        p.seekTo(positionMs.coerceAtLeast(0L).toInt())
        p.start()
        // Removed first, so repeated play() calls keep a single tick chain.
        handler.removeCallbacks(progressTick)
        handler.post(progressTick)
    }

    fun pause() {
        handler.removeCallbacks(progressTick)
        val p = player ?: return
        if (p.isPlaying) p.pause()
        // Reports the paused position once, since the tick no longer does.
        listener?.onProgress(p.currentPosition)
    }

    fun seekTo(ms: Long) {
        prepare()?.seekTo(ms.coerceAtLeast(0L).toInt())
    }

    fun currentPosition(): Long = player?.currentPosition?.toLong() ?: 0L

    // gain 0..1; MediaPlayer can't amplify.
    fun setVolume(gain: Float) {
        // Kept so that a player prepared later starts at the same volume.
        volume = gain.coerceIn(0f, 1f)
        player?.setVolume(volume, volume)
    }

    fun release() {
        handler.removeCallbacks(progressTick)
        player?.release()
        player = null
    }

    private fun prepare(): MediaPlayer? {
        player?.let { return it }
        listener?.onLoadStart()
        val p = MediaPlayer()
        return try {
            p.setDataSource(song.path)
            // Prepares synchronously, blocking the calling thread until the file is ready.
            p.prepare()
            p.setVolume(volume, volume)
            p.setOnCompletionListener {
                handler.removeCallbacks(progressTick)
                listener?.onComplete()
            }
            p.setOnErrorListener { _, what, extra ->
                handler.removeCallbacks(progressTick)
                listener?.onError("MediaPlayer error $what/$extra")
                // Returning true marks the error as handled, so MediaPlayer doesn't go on to call
                // the completion listener.
                true
            }
            player = p
            p
        } catch (e: Exception) {
            // A failed setup frees the native player and leaves player null, so the next call
            // tries again.
            p.release()
            listener?.onError(e.message ?: e.toString())
            null
        }
    }

    companion object {
        private const val PROGRESS_INTERVAL = 200L
    }
}
