/*
 * Starts item downloads through DownloadManager and turns its byte-based callbacks into the
 * percentage-based DownloadListener of the online item views. startDownload finishes at once for a
 * local or already downloaded item. Otherwise it queues a DownloadInfo built from the item's URL
 * and local path, wrapped in a PercentAdapter. removeTask drops the task by the item's
 * md5FileName.
 */
package com.pribelio.function.download

import com.pribelio.function.online.OnlineItem
import java.io.File

/**
 * Downloads online items through DownloadManager (okdownload underneath) and reports to the
 * item views as percentages.
 */
object OnlineDownloader {

    /**
     * Starts, or after an error restarts, the item's download. An item already on disk (or one
     * that ships with the app) reports start and finish at once.
     */
    fun startDownload(item: OnlineItem, callback: com.pribelio.function.online.listener.DownloadListener) {
        // The three calls come in the same order a real download gives, so views need no separate
        // path for ready items.
        if (item.isLocal() || item.isDownloaded) {
            callback.onStart()
            callback.onProgress(100)
            callback.onFinish()
            return
        }
        val file = File(item.localPath)
        // The target folder is made first; a false from mkdirs, as when the folder already exists,
        // is ignored.
        file.parentFile?.mkdirs()
        val info = DownloadInfo(item.downloadUrl, file.parent, file.name)
        DownloadManager.getInstance().download(info, PercentAdapter(callback), false)
    }

    // Forgets the item's task, so a later start begins afresh.
    fun removeTask(item: OnlineItem) {
        DownloadManager.getInstance().removeTasks(item.md5FileName)
    }

    /**
     * Turns DownloadManager's byte counts into percentages. okdownload's progress(task,
     * currentOffset, totalLength) arrives as onProgressTotal(current, total).
     */
    private class PercentAdapter(
        private val callback: com.pribelio.function.online.listener.DownloadListener
    ) : DownloadListener {
        /**
         * Starts below any real percentage, so the first report always goes through.
         */
        private var lastPercent = -1

        override fun onStart() {
            callback.onStart()
        }

        // The content length, reported once the connection is made.
        override fun onProgress(contentLength: Long) {
        }

        override fun onProgressTotal(currentOffset: Long, totalLength: Long) {
            // An unknown or zero total would divide by zero, so those reports are dropped.
            if (totalLength <= 0) return
            // Multiplying before dividing keeps integer precision: 512000 of 2048000 bytes gives
            // 25, and coerceIn holds the result to 0..100 if the offset passes the total.
            val percent = (currentOffset * 100 / totalLength).toInt().coerceIn(0, 100)
            // Only a changed percentage is passed on, so many byte reports within one percent make
            // a single call.
            if (percent != lastPercent) {
                lastPercent = percent
                callback.onProgress(percent)
            }
        }

        // A cancelled download did not finish: the item goes back to its download state.
        override fun onCancel(downloadInfo: DownloadInfo) {
            callback.onError()
        }

        override fun onError(errorInfo: Exception?) {
            callback.onError()
        }

        override fun onComplete(downloadInfo: DownloadInfo) {
            // The view always sees 100 before finish, even when the last byte report was lower or
            // never came.
            if (lastPercent != 100) callback.onProgress(100)
            callback.onFinish()
        }
    }
}
