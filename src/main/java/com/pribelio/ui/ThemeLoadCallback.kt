package com.pribelio.ui

import com.android.absbase.AppContext
import com.android.absbase.utils.ThreadUtils
import com.android.absbase.utils.ToastUtils
import com.pribelio.R
import com.pribelio.function.online.OnlineItem
import com.pribelio.function.overlay.theme.ThemeLoadListener
import com.pribelio.function.overlay.theme.ThemeManager
import com.pribelio.plugins.theme.IThemePlugin

class ThemeLoadCallback(
    val activity: VideoEditorActivity,
    private val item: OnlineItem?,
    private val plugin: IThemePlugin?
) :
    ThemeLoadListener {

    // Whether this is still the editor's current theme choice (read on the main thread).
    fun isLatest(): Boolean = VideoEditorActivity.isCurrentTheme(activity, item, plugin)

    /**
     * A failed load only shows a toast; no theme switch follows.
     */
    override fun onLoadResult(done: Boolean) {
        if (!done) {
            ToastUtils.show(activity.getString(R.string.download_error_tips))
            // applyTheme showed the busy view before loading; nothing else would hide it.
            activity.runOnUiThread { VideoEditorActivity.toggleLoading(activity, false) }
            return
        }

        var thePlugin: IThemePlugin? = null
        // With an item, the plugin loaded from it is kept only if it supports this context.
        // Otherwise the layout is rebuilt, the plugin destroyed, and thePlugin stays null. Without
        // an item, the constructor's plugin is used.
        item?.let {
            val tempPlugin = ThemeManager.loadPlugin(it)
            if (tempPlugin != null) {
                val support = tempPlugin.support(AppContext.getContext())
                if (support) {
                    thePlugin = tempPlugin
                } else {
                    // The load runs off the main thread, and the dialog must be shown on it.
                    activity.runOnUiThread { VideoEditorActivity.showUnsupportedDialog(activity) }
                    tempPlugin.destroy()
                }
            }
        } ?: run {
            thePlugin = plugin
        }

        // The switch is posted to the main thread. A null plugin is still passed on to setThemePlugin.
        ThreadUtils.runOnMain(
            ThemeSwitchRunnable(this@ThemeLoadCallback, thePlugin ),
            0,
            1
        )
    }
}
