/*
 * Drives one sticker pack tile through a download. onStart resets the progress ring, and
 * onProgress shows each value as text and on the ring. On finish the task is removed from
 * OnlineDownloader, the tile shows the crown in place of the download badge and mask, and its
 * holder moves into the ready part of the activity's sticker pack list. On error the download
 * badge and mask come back and the ring hides, so the tile looks as it did before the download.
 */
package com.pribelio.ui

import android.view.Gravity
import android.view.View
import com.android.absbase.utils.ToastUtils
import com.pribelio.R
import com.pribelio.function.download.OnlineDownloader
import com.pribelio.function.online.OnlineItem
import com.pribelio.function.online.listener.DownloadListener
import java.util.Collections

class DownloadCallback(
    private val activity: VideoEditorActivity,
    private val holder: ItemViewHolder,
    private val item: OnlineItem,
    private val key: String,
    private val clickListener: View.OnClickListener

) : DownloadListener {

    override fun onStart() {
        // The maximum is 100, so onProgress values are read as percentages.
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
        // From here the holder carries the key as its tag, and the given listener replaces
        // whatever handled taps during the download.
        holder.tag = key
        holder.setOnClickListener(clickListener)
        // Swaps the holder into the slot after the ready packs, then counts it as ready. For
        // example, holder at 7 with 2 ready packs moves to 2 and the count becomes 3.
        Collections.swap(
            VideoEditorActivity.getStickerPackItems(activity),
            VideoEditorActivity.getStickerPackItems(activity).indexOf(holder),
            VideoEditorActivity.getReadyPackCount(activity)
        )
        // Must come after the swap, because the swap uses the old count as its target index.
        VideoEditorActivity.setReadyPackCount(
            activity, VideoEditorActivity.getReadyPackCount(activity) + 1
        )
        // The key is applied and the item selected only while the sticker panel shows.
        if (VideoEditorActivity.isStickerPanelShown(activity)) {
            VideoEditorActivity.populateSecondLayout(activity, true, key)
            VideoEditorActivity.selectItem(activity, holder)
            activity.layoutBottomItems(
                VideoEditorActivity.getStickerPackItems(activity), Gravity.START
            )
        }
        // Shown whether or not the sticker panel is open.
        ToastUtils.show(
            item.name + " " + activity.getString(R.string.download_finish_tips)
        )
    }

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
