/*
 * Gathers playable soundtracks from the downloaded online themes: each downloaded item is loaded
 * through ThemeManager, kept in loaded by item id, and its AudioStyle taken only when that style
 * has a local file. A style with no name borrows the plugin's. The map is touched only from the
 * synchronized audioStyles, so it is never written from two threads at once.
 */
package com.pribelio.function.overlay

import com.android.absbase.AppContext
import com.pribelio.function.online.OnlineItem
import com.pribelio.function.overlay.theme.ThemeManager
import com.pribelio.plugins.theme.AudioStyle
import com.pribelio.plugins.theme.IThemePlugin

/**
 * The soundtracks that come with the downloaded online themes.
 */
object OverlayRepository {

    // Downloaded themes are loaded once for their music.
    private val loaded = HashMap<String, IThemePlugin>()

    // Only styles whose audio file is on disk can be played.
    @Synchronized
    fun audioStyles(): List<AudioStyle> {
        val themes = OverlayManager.getOnlineItems().filter { it.isDownloaded }.mapNotNull { loadedPlugin(it) }
        return themes.mapNotNull { plugin ->
            plugin.audioStyle?.also { if (it.name == null) it.name = plugin.name }
        }.filter { it.cachePath != null }
    }

    private fun loadedPlugin(item: OnlineItem): IThemePlugin? {
        loaded[item.id]?.let { return it }
        // support() is where a plugin unpacks its music and sets the style's file.
        val plugin = ThemeManager.loadPlugin(item)?.takeIf { it.support(AppContext.getContext()) } ?: return null
        loaded[item.id] = plugin
        return plugin
    }
}
