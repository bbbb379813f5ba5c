package com.pribelio.ui.widget

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.VideoView
import com.pribelio.R
import com.pribelio.function.online.OnlineConfigManager

/**
 * The home screen's guide: loops the guide video that the online configuration names, with a
 * close button. Nothing plays until a configuration with a video has been loaded.
 */
class GuideVideoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var videoView: VideoView? = null
    private var closeView: View? = null
    private var videoUrl: String? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        videoView = findViewById(R.id.guide_video)
        closeView = findViewById(R.id.guide_close)
        videoView?.setOnPreparedListener(MediaPlayer.OnPreparedListener { it.isLooping = true })
    }

    fun setCancelClickListener(listener: View.OnClickListener) {
        closeView?.setOnClickListener(listener)
    }

    fun start() {
        val view = videoView ?: return
        val url = OnlineConfigManager.getInstance().getConfig()?.optString(KEY_GUIDE_VIDEO).orEmpty()
        if (url.isEmpty()) return
        if (url != videoUrl) {
            videoUrl = url
            view.setVideoURI(Uri.parse(url))
        }
        view.start()
    }

    /** Stops playback; the next start() loads the video again. */
    fun stop() {
        videoView?.stopPlayback()
        videoUrl = null
    }

    fun release() {
        stop()
        videoView?.setOnPreparedListener(null)
        closeView?.setOnClickListener(null)
    }

    companion object {
        /** The online configuration's key for the guide video's address. */
        const val KEY_GUIDE_VIDEO = "guide_video"
    }
}
