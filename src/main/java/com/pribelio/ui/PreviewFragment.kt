/*
 * Shows one ThumbnailBean at full size. Images are loaded into an ImageView, and videos get a
 * VideoPlayer bound to the VideoView and its play control. setThumbnail and setPreviewCallback
 * must be called before the view is created, because onCreateView reads both only then. When the
 * player is ready the callback is told, and onDestroyView stops and releases the player and drops
 * the callback.
 */
package com.pribelio.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.VideoView
import com.pribelio.R
import com.pribelio.app.BaseFragment
import com.pribelio.ui.bean.ThumbnailBean
import com.pribelio.utils.AppCleaner
import com.pribelio.utils.EffectTypeIds
import com.pribelio.utils.VideoPlayer

class PreviewFragment : BaseFragment(), VideoPlayer.PlayerListener {

    private var listener: PreviewCallback? = null
    private var videoPlayer: VideoPlayer? = null
    private var thumbnail: ThumbnailBean? = null

    companion object {
        private val TAG = PreviewFragment::class.java.simpleName
    }

    fun setPreviewCallback(callback: PreviewCallback?) {
        listener = callback
    }

    fun setThumbnail(bean: ThumbnailBean?) {
        thumbnail = bean
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater?.inflate(R.layout.fragment_preview, container, false)
        val imageView: ImageView? = view?.findViewById(R.id.id_iv_image)
        val videoView: VideoView? = view?.findViewById(R.id.id_video_view)
        val playView: ImageView? = view?.findViewById(R.id.id_iv_video_controller)

        // A null thumbnail or type is checked as -1. A type that is neither image nor video leaves
        // both views as the layout defines them.
        if (EffectTypeIds.isImage(thumbnail?.type ?: -1)) {
            imageView?.visibility = View.VISIBLE
            AppCleaner.loadImage(thumbnail?.path, imageView)
        } else if (isVideo()) {
            imageView?.visibility = View.GONE
            videoPlayer = VideoPlayer()
            videoPlayer?.setListener(this)
            videoPlayer?.bind(videoView, thumbnail?.path, playView)
        }
        // Called for every media type, after the views are set up.
        listener?.onViewCreated()
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The player is stopped before release. Clearing the reference afterwards makes
        // pausePlayer and startPlayer do nothing.
        videoPlayer?.stop()
        videoPlayer?.release()
        videoPlayer = null
        listener = null
    }

    /**
     * Does nothing for images or after the view is destroyed.
     */
    fun pausePlayer() {
        videoPlayer?.pause()
    }

    fun startPlayer() {
        videoPlayer?.play()
    }

    fun isVideo() = EffectTypeIds.isVideo(thumbnail?.type ?: -1)

    override fun onPlayerReady() {
        listener?.onPlayerReady(this)
    }

    interface PreviewCallback {
        fun onViewCreated()
        /**
         * Has an empty default, so callers need only handle onViewCreated.
         */
        fun onPlayerReady(fragment: PreviewFragment) {}
    }
}
