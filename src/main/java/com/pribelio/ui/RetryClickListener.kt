/*
 * Restarts a failed pack download on tap. The tile goes back to the downloading look, with the
 * ring and mask shown and the crown and download badge hidden. The same DownloadCallback is then
 * passed to OnlineDownloader again, so progress and the result reach the same tile.
 */
package com.pribelio.ui

import android.view.View
import com.pribelio.function.download.OnlineDownloader
import com.pribelio.function.online.OnlineItem

class RetryClickListener(
    private val holder: ItemViewHolder,
    private val item: OnlineItem,
    private val callback: DownloadCallback
) :
    View.OnClickListener {

    override fun onClick(v: View) {
        if (holder.circleProgressBarContainer != null) {
            holder.circleProgressBarContainer!!.visibility = View.VISIBLE
        }
        if (holder.maskView != null) {
            holder.maskView!!.visibility = View.VISIBLE
        }
        if (holder.crownView != null) {
            holder.crownView!!.visibility = View.GONE
        }
        if (holder.downloadView != null) {
            holder.downloadView!!.visibility = View.GONE
        }
        OnlineDownloader.startDownload(item, callback)
    }
}
