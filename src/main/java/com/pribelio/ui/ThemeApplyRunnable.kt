package com.pribelio.ui

import com.pribelio.function.online.OnlineItem
import com.pribelio.function.overlay.theme.ThemeManager
import com.pribelio.plugins.theme.IThemePlugin

class ThemeApplyRunnable(
    private val item: OnlineItem?,
    private val callback: ThemeLoadCallback,
    private val plugin: IThemePlugin?
) : Runnable {

    /**
     * When both are given, the item is applied first, then the plugin. A failure applying the
     * plugin reaches the callback as a failed load; one applying the item propagates out of run.
     */
    override fun run() {
        item?.let {
            ThemeManager.applyTheme(it, callback)
        }
        plugin?.let {
            try {
                ThemeManager.applyTheme(it, callback)
            } catch (e: Exception) {
                callback.onLoadResult(false)
            }
        }
    }
}
