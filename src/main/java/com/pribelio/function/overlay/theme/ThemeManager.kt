/*
 * Turns a downloaded online theme into an IThemePlugin and gets themes ready for use.
 * applyTheme(item) only makes sure the file is on disk and reports that; it never loads the
 * plugin. loadPlugin does the loading and returns null until the item is downloaded.
 * applyTheme(plugin) is for a plugin already in memory.
 */
package com.pribelio.function.overlay.theme

import com.android.absbase.AppContext
import com.pribelio.function.online.OnlineItem
import com.pribelio.function.online.listener.DownloadListener
import com.pribelio.function.overlay.OverlayManager
import com.pribelio.plugins.PluginManager
import com.pribelio.plugins.theme.IThemePlugin

/**
 * Online themes are plugin files: downloaded on demand, then loaded through PluginManager into
 * an IThemePlugin.
 */
object ThemeManager {

    /**
     * The plugin in the item's downloaded file; null when it is not downloaded or does not load.
     */
    fun loadPlugin(item: OnlineItem): IThemePlugin? {
        val className = item.pluginClass
        // An item without a plugin class name cannot be instantiated, so it is rejected before any
        // file is opened.
        if (className.isNullOrEmpty() || !item.isDownloaded) {
            return null
        }
        val loaded = PluginManager.loadPlugin(AppContext.get(), item.localPath) ?: return null
        // A class that loads but is not an IThemePlugin also yields null.
        val plugin = loaded.instantiate(className) as? IThemePlugin ?: return null
        // loadPlugin only returns plugins whose Resources were built.
        plugin.setResources(loaded.resources)
        return plugin
    }

    /**
     * Downloads the item's plugin file if it is missing (one already on disk finishes at once),
     * then reports whether it is on disk.
     */
    fun applyTheme(item: OnlineItem, listener: ThemeLoadListener) {
        OverlayManager.download(item, object : DownloadListener {
            override fun onStart() {
            }

            override fun onProgress(progress: Int) {
            }

            override fun onFinish() {
                // Reports the item's flag rather than true, so a download that finishes without
                // leaving a file still reports false.
                listener.onLoadResult(item.isDownloaded)
            }

            override fun onError() {
                listener.onLoadResult(false)
            }
        })
    }

    /**
     * A built-in or already loaded plugin: styles freed by an earlier theme switch are rebuilt
     * before it is applied.
     */
    fun applyTheme(plugin: IThemePlugin, listener: ThemeLoadListener) {
        // Only styles that exist and were destroyed are rebuilt; a null style is left alone, and
        // the result is true either way.
        if (plugin.head?.isRecycled == true) plugin.load(IThemePlugin.LOAD_HEAD)
        if (plugin.transition?.isRecycled == true) plugin.load(IThemePlugin.LOAD_TRANSITION)
        if (plugin.tail?.isRecycled == true) plugin.load(IThemePlugin.LOAD_TAIL)
        listener.onLoadResult(true)
    }
}
