package com.pribelio.ui

import android.view.Gravity
import android.view.View
import com.android.absbase.utils.ToastUtils
import com.pribelio.R
import com.pribelio.function.download.OnlineDownloader
import com.pribelio.function.online.OnlineItem
import com.pribelio.function.online.listener.DownloadListener
import java.util.Collections

/**
 * Drives one item's progress views during a download and switches it to its normal state when the
 * download finishes.
 */
class DownloadCallback(
    private val activity: VideoEditorActivity,
    private val holder: ItemViewHolder,
    private val item: OnlineItem,
    private val key: String,
    private val clickListener: View.OnClickListener

) : DownloadListener {

    override fun onStart() {
        // The maximum is fixed at 100, so values from onProgress are shown directly as
        // percentages.
        holder.circleProgressBar?.setMaxProgress(100)
        holder.circleProgressBar?.progress = 0
    }

    override fun onProgress(progress: Int) {
        holder.progressText?.text = progress.toString()
        holder.circleProgressBar?.progress = progress
    }

    override fun onFinish() {
        OnlineDownloader.removeTask(item)
        holder.circleProgressBarContainer?.visibility = View.GONE
        holder.downloadView?.visibility = View.GONE
        holder.crownView?.visibility = View.VISIBLE
        holder.maskView?.visibility = View.GONE
        // The item gets its key and the normal click listener, so clicking it no longer starts a
        // retry.
        holder.tag = key
        holder.setOnClickListener(clickListener)
        // Swaps the holder into the slot at the selected index, then advances the index. For
        // example, holder at 7 with index 2 moves to 2 and the index becomes 3.
        Collections.swap(
            VideoEditorActivity.getFrameList(activity),
            VideoEditorActivity.getFrameList(activity).indexOf(holder),
            VideoEditorActivity.getSelectedIndex(activity)
        )
        VideoEditorActivity.setSelectedIndex(
            activity, VideoEditorActivity.getSelectedIndex(activity) + 1
        )
        // The key is applied and the item selected only while a save is pending.
        if (VideoEditorActivity.isPendingSave(activity)) {
            VideoEditorActivity.applyWithKey(activity, true, key)
            VideoEditorActivity.selectItem(activity, holder)
            activity.layoutBottomItems(
                VideoEditorActivity.getFrameList(activity), Gravity.START
            )
        }
        ToastUtils.show(
            item.name + " " + activity.getString(R.string.download_finish_tips)
        )
    }

    /**
     * Shows the download icon and mask again so the user can retry.
     */
    override fun onError() {
        if (holder.downloadView != null) {
            holder.downloadView!!.visibility = View.VISIBLE
        }
        if (holder.circleProgressBarContainer != null) {
            holder.circleProgressBarContainer!!.visibility = View.GONE
        }
        if (holder.maskView != null) {
            holder.maskView!!.visibility = View.VISIBLE
        }
        ToastUtils.show(activity.getString(R.string.download_error_tips))
    }
}
