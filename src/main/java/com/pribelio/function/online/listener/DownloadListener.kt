package com.pribelio.function.online.listener

/**
 * Progress of one online item's download, as the item views show it. The editor's other names for
 * this callback set (Downloader.DownloadListener, online.download.DownloadListener) are this one.
 */
interface DownloadListener {
    fun onStart()

    // A percentage from 0 to 100.
    fun onProgress(progress: Int)

    fun onFinish()

    fun onError()
}
