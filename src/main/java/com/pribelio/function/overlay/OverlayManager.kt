/*
 * Thin entry point for online themes over OnlineDataManager's theme list and OnlineDownloader;
 * ThemeManager and OverlayRepository go through it. getOnlineItems hands back a new ArrayList each
 * call, so a caller can filter or reorder it without touching the shared list.
 */
package com.pribelio.function.overlay

import com.pribelio.function.download.OnlineDownloader
import com.pribelio.function.online.OnlineDataManager
import com.pribelio.function.online.OnlineItem
import com.pribelio.function.online.listener.DownloadListener
import com.pribelio.plugins.theme.IThemePlugin

/**
 * The theme catalogue: the online themes, which are downloaded before use.
 */
object OverlayManager {

    // The app ships no theme plugin of its own: every theme is an online item.
    fun getThemePlugins(): List<IThemePlugin> = emptyList()

    // In the back end's order.
    fun getOnlineItems(): ArrayList<OnlineItem> = ArrayList(OnlineDataManager.getInstance().themeList)

    fun isDownloaded(item: OnlineItem): Boolean = item.isDownloaded

    // DownloadManager drops a finished or failed task itself, so a later tap can download again.
    fun download(item: OnlineItem, listener: DownloadListener) {
        OnlineDownloader.startDownload(item, listener)
    }
}
