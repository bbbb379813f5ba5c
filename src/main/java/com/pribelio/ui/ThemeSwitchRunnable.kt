package com.pribelio.ui

import com.pribelio.plugins.theme.IThemePlugin

class ThemeSwitchRunnable(
    private val callback: ThemeLoadCallback, private val plugin: IThemePlugin?
) : Runnable {

    /**
     * Touches views, so it runs on the main thread via ThemeLoadCallback.
     */
    override fun run() {
        // A theme chosen while this one loaded wins: this result is dropped, as applyTheme drops a
        // stale plugin theme.
        if (!callback.isLatest()) {
            VideoEditorActivity.toggleLoading(callback.activity, false)
            return
        }
        val manager = VideoEditorActivity.getVideoEditorManager(callback.activity)
        manager.setThemePlugin(plugin)

        VideoEditorActivity.refreshEditState(callback.activity)

        val ratioType = manager.themeEffect().ratioCode
        val aspectRatio = manager.themeEffect().aspectRatio
        // The frame is reapplied only when the theme gives a ratio type. A missing aspect ratio
        // is passed on as null.
        if (ratioType != null) {
            if (aspectRatio != null) {
                VideoEditorActivity.getGestureLayout(callback.activity)
                    .setFrame(ratioType, aspectRatio, true)
            } else {
                VideoEditorActivity.getGestureLayout(callback.activity)
                    .setFrame(ratioType, null, true)
            }
        }
        VideoEditorActivity.toggleLoading(callback.activity, false)
        // First seeks back by the full total duration, then seeks to 0 with the gesture layout.
        manager.seekTo(-manager.timeline.duration)
        manager.seekTo(0, VideoEditorActivity.getGestureLayout(callback.activity), true)
    }
}
