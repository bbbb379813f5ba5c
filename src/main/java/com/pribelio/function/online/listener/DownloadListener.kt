/*
 * Callbacks for one download's lifecycle; ThemeManager.applyTheme reacts only to onFinish and
 * onError.
 */
package com.pribelio.function.online.listener

/**
 * Progress of one online item's download, as the item views show it.
 */
interface DownloadListener {
    fun onStart()

    // A percentage from 0 to 100.
    fun onProgress(progress: Int)

    fun onFinish()

    fun onError()
}
