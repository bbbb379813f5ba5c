/*
 * Wraps a VideoView and a play/pause ImageView. bind stores both, wires the controller's click to
 * toggle playback, and hands the path to the view with prepared, completion and error callbacks.
 * play, pause and stop act on the bound view and set the controller's visibility. All three return
 * quietly before bind or after release. release detaches every callback and drops the view,
 * controller and listener references.
 */
package com.pribelio.utils

import android.media.MediaPlayer
import android.view.View
import android.widget.ImageView
import android.widget.VideoView

/**
 * Plays one local video in a VideoView. The controller view toggles play and pause and is shown
 * whenever the video is not playing.
 */
class VideoPlayer {
    private var videoView: VideoView? = null
    private var controller: ImageView? = null
    private var listener: PlayerListener? = null

    fun setListener(listener: PlayerListener?) {
        this.listener = listener
    }

    fun bind(view: VideoView?, path: String?, controller: ImageView?) {
        this.videoView = view
        this.controller = controller
        controller?.visibility = View.VISIBLE
        // The toggle checks isPlaying at tap time, so one button serves both actions.
        controller?.setOnClickListener { if (isPlaying()) pause() else play() }
        if (view == null || path.isNullOrEmpty()) return
        view.setOnPreparedListener(MediaPlayer.OnPreparedListener {
            // listener is read when preparation ends, so a listener set after bind is still told.
            listener?.onPlayerReady()
        })
        view.setOnCompletionListener(MediaPlayer.OnCompletionListener {
            this.controller?.visibility = View.VISIBLE
        })
        // A file that can't be played leaves the controller showing instead of the error dialog.
        view.setOnErrorListener(MediaPlayer.OnErrorListener { _, _, _ ->
            this.controller?.visibility = View.VISIBLE
            true
        })
        view.setVideoPath(path)
    }

    fun isPlaying(): Boolean = videoView?.isPlaying == true

    fun play() {
        val view = videoView ?: return
        view.start()
        controller?.visibility = View.GONE
    }

    fun pause() {
        val view = videoView ?: return
        // VideoView.pause is called only while playing; the controller shows either way.
        if (view.isPlaying) view.pause()
        controller?.visibility = View.VISIBLE
    }

    fun stop() {
        videoView?.stopPlayback()
        controller?.visibility = View.VISIBLE
    }

    /**
     * Afterwards the fields are null, so play, pause and stop do nothing until bind is called
     * again.
     */
    fun release() {
        videoView?.setOnPreparedListener(null)
        videoView?.setOnCompletionListener(null)
        videoView?.setOnErrorListener(null)
        controller?.setOnClickListener(null)
        videoView = null
        controller = null
        listener = null
    }

    interface PlayerListener {
        fun onPlayerReady()
    }
}
