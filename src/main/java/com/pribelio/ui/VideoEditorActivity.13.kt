package com.pribelio.ui

import android.content.Context
import android.content.Intent
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.pribelio.R
import com.pribelio.app.Base2Activity
import com.pribelio.function.editor.EditorCallback
import com.pribelio.function.editor.EditorListener
import com.pribelio.function.editor.EditorPanelHost
import com.pribelio.function.editor.VideoEditorManager
import com.pribelio.function.editor.action.ActionHistory
import com.pribelio.function.editor.action.ActionObserver
import com.pribelio.function.editor.action.ActionType
import com.pribelio.function.editor.action.AddAction
import com.pribelio.function.editor.action.BaseAction
import com.pribelio.function.editor.action.DurationAction
import com.pribelio.function.editor.action.MultiListAction
import com.pribelio.function.editor.action.PayloadAction
import com.pribelio.function.editor.core.EditState
import com.pribelio.function.editor.core.EffectGroup
import com.pribelio.function.editor.core.FilterEditorBean
import com.pribelio.function.editor.core.FrameEditorBean
import com.pribelio.function.editor.core.OpacityEditorBean
import com.pribelio.function.editor.core.StickerEditorBean
import com.pribelio.function.music.SongInfo
import com.pribelio.function.online.OnlineConfigManager
import com.pribelio.function.online.OnlineItem
import com.pribelio.function.preview.listener.PreviewListener
import com.pribelio.function.resource.ResourceRegistry
import com.pribelio.plugins.theme.IThemePlugin
import com.pribelio.ui.bean.ThumbnailBean
import com.pribelio.ui.dialog.AlertDialogs
import com.pribelio.ui.dialog.SaveDialog
import com.pribelio.ui.widget.EffectEditLayout
import com.pribelio.ui.widget.SavingVideoView
import com.pribelio.ui.widget.gesture.CustomGestureFrameLayout
import com.pribelio.utils.EffectTypeIds

class VideoEditorActivity : Base2Activity(),
    View.OnClickListener,
    PreviewListener,
    EditorCallback,
    EditorPanelHost,
    ActionObserver,
    ActionHistory.Action,
    ActionHistory.ActionListener,
    EditorListener,
    OnlineConfigManager.OnlineDataListener,
    SaveDialog.Listener,
    EffectEditLayout.EditListener,
    CustomGestureFrameLayout.GestureListener {

    private lateinit var mVideoEditorManager: VideoEditorManager
    private var mBottomLayoutIsShow: Boolean = false
    private var mEditMenuLayoutIsShow: Boolean = false
    private lateinit var mEffectEditLayout: EffectEditLayout
    private var mCurrentEditBean: EditState? = null
    private var mSelectedEditBean: EditState? = null
    private lateinit var mCustomGestureFrameLayout: CustomGestureFrameLayout
    private var mBackgroundShadow: Int = 0
    private var mBackgroundColor: Int = 0
    private var mVolumeChanged: Boolean = false
    private var mHighLightViewIndex: Int = 0

    private var mBottomTabHolder: ItemViewHolder? = null
    private lateinit var mLayoutBottomThemeSecond: ViewGroup
    private lateinit var mLayoutBottomMusic: ViewGroup
    private var mLayoutSavingVideo: SavingVideoView? = null
    private var mNeedResume: Boolean = false
    private var mViewSecondLayout: LinearLayout? = null
    private var mCanExport: Boolean = false
    private var mHasChanged: Boolean = false
    private var mTrimLayoutIsShow: Boolean = false

    /**
     * The sticker starts at the current playback position. It is marked animated only when the
     * registry has an entry for name and that entry is animated.
     */
    private fun applyEffect(data: Any?, name: String) {
        val effectTime = mVideoEditorManager.currentPosition()
        val bean = ResourceRegistry.getItems()[name]
        val effect = StickerEditorBean.create(data, effectTime, bean != null && bean.isAnimated())
        // Registered with the manager, the gesture layer and the edit layout, then selected in
        // both views.
        mVideoEditorManager.addEffect(effect)
        mCustomGestureFrameLayout.addTarget(effect)
        mCustomGestureFrameLayout.select(effect)
        mEffectEditLayout.addEffect(effect, effectTime)
        mEffectEditLayout.selectEffect(effect)
    }

    private fun addTextEffect() {
        // The gesture target is attached before the text effect is added. The text starts empty at
        // the current position.
        mVideoEditorManager.attachGestureTarget(mCustomGestureFrameLayout)
        val time = mVideoEditorManager.currentPosition()
        val bean = OpacityEditorBean.create("", time)
        mVideoEditorManager.addEffect(bean)
        mCustomGestureFrameLayout.addTarget(bean)
        mCustomGestureFrameLayout.select(bean)
        mEffectEditLayout.addEffect(bean, time)
        mEffectEditLayout.selectEffect(bean)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 10002 returns a picked song, 10003 returns picked media thumbnails
        when (requestCode) {
            10001 -> {
            }
            10002 -> {
                if (resultCode == RESULT_OK && data != null) {
                    // pick_data may hold no SongInfo. In that case the path comes from the
                    // result's data URI and a SongInfo is built from that path.
                    val songInfo = data.getParcelableExtra<Parcelable>("pick_data") as? SongInfo
                    val path = if (songInfo == null) {
                        data.data!!.toString()
                    } else {
                        songInfo.path
                    }
                    val info = songInfo ?: SongInfo.CREATOR.fromPath(this, path)
                    val extraInfo = data.getBundleExtra("extra_info")
                    // replace_effect_id falls back to -1 when the bundle or the key is absent.
                    applyMusicEffect(info, extraInfo?.getInt("replace_effect_id", -1) ?: -1)
                }
            }
            10003 -> {
                val pickedData = data?.getParcelableArrayListExtra<ThumbnailBean>("picked_data")
                // The loading indicator is shown and mNeedResume cleared only when at least one
                // picked item is a video. onTimelineChanged sets mNeedResume back to true and
                // hides the loading indicator.
                val videos = pickedData?.filter { it.mediaType() == EffectTypeIds.videoType() }
                if ((videos?.size ?: 0) > 0) {
                    toggleLoading(true)
                    mNeedResume = false
                }
                // Thumbnails are added in pick order. When mCanExport is set, the bottom functions
                // and second layout are refreshed after each one.
                pickedData?.forEach {
                    addThumbnail(it)
                    if (mCanExport) {
                        toggleBottomFunctions(true)
                        updateSecondLayout(true, flag2 = true)
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        OnlineConfigManager.getInstance().removeListener(this)
        mVideoEditorManager.release()
        mLayoutSavingVideo?.release()
        closeAd()
    }

    override fun finish() {
        // This runnable is the only way out. It resets the play/pause icon before finishing,
        // either directly or from the dialog's confirm listener.
        val runnable = Runnable {
            updatePlayPauseIcon(false, getClipTimeline())
            callSuperFinish()
        }
        // With no edits and no recorded actions, the editor closes without asking.
        if (!mVideoEditorManager.hasEdits() && !mVideoEditorManager.hasActions()) {
            runnable.run()
            return
        }
        // Unsaved work: ask before leaving
        val okListener: () -> Unit = { runnable.run() }
        // The runnable is run only through okListener.
        AlertDialogs.showConfirmDialog(
            this,
            R.string.video_edit_dialog_exit_editor_tips,
            R.string.video_edit_dialog_exit_editor_desc,
            R.string.video_edit_dialog_exit_editor_cancel,
            R.string.video_edit_dialog_exit_editor_discard,
            okListener
        )
    }

    override fun onPause2() {
        mVideoEditorManager.pause()
    }

    override fun seekTo(position: Long) {
        mVideoEditorManager.seekTo(position)
    }

    override fun onPlay() {
        mVideoEditorManager.play()
    }

    override fun execute() {
        // Edit state is refreshed before export.
        refreshEditState()
        exportWithQuality()
        if (mCanExport && !mHasChanged) {
            toggleBottomFunctions(true)
            updateSecondLayout(true, flag2 = true)
        }
    }

    override fun onActionApplied(action: BaseAction?, undo: Boolean, redo: Boolean) {
        if (action == null) return

        // Each branch first matches the action class, then its type.
        if (action is PayloadAction) {
            when (action.type) {
                ActionType.TYPE_REPLACE -> {
                    val effectId = action.effect()
                    if (effectId != null) {
                        val group = mVideoEditorManager.findEffect(effectId.identity) as? EffectGroup
                        if (group != null) {
                            val songInfo = action.payloadC as? SongInfo
                            if (songInfo != null) {
                                group.setSongInfo(songInfo)
                                // The volume panel is only refreshed while the bottom layout is
                                // showing.
                                if (mBottomLayoutIsShow) {
                                    showVolumePanel(true, group)
                                    updatePlayPauseIcon(false, group)
                                }
                            }
                        }
                    }
                }
                ActionType.TYPE_TEXT_BACKGROUND -> {
                    val bean = action.effect() as? OpacityEditorBean
                    if (bean != null) {
                        // payloadC must be an Int for the text background, color, align and
                        // opacity types, because the cast throws otherwise.
                        bean.setTextBackground(action.payloadC as Int)
                        if (mEditMenuLayoutIsShow) {
                            updateFontTypeIcon()
                        }
                    }
                }
                ActionType.TYPE_COLOR -> {
                    val bean = action.effect() as? OpacityEditorBean
                    if (bean != null) {
                        bean.setTextColor(action.payloadC as Int)
                        // The same value goes to the picked color so the picker matches the text.
                        bean.setPickedColor(action.payloadC as Int)
                    }
                }
                ActionType.TYPE_TEXT_ALIGN -> {
                    val bean = action.effect() as? OpacityEditorBean
                    if (bean != null) {
                        bean.setTextAlign(action.payloadC as Int)
                    }
                }
                ActionType.TYPE_OPACITY -> {
                    val bean = action.effect() as? OpacityEditorBean
                    if (bean != null) {
                        bean.setOpacity(action.payloadC as Int)
                    }
                }
                else -> {}
            }
        } else if (action is MultiListAction) {
            when (action.type) {
                ActionType.TYPE_VOLUME_CHANGE -> {
                    val group = action.effect() as? EffectGroup
                    // temps holds the foreground volume at index 0 and the background volume at
                    // index 1. It must contain both entries, and a value that is not an Int is
                    // skipped.
                    val payload = action.temps
                    val foregroundVolume = payload?.get(0) as? Int
                    val backgroundVolume = payload?.get(1) as? Int

                    foregroundVolume?.let {
                        // The foreground value is kept in mBackgroundColor and the background
                        // value in mBackgroundShadow.
                        mBackgroundColor = it
                        mVideoEditorManager.setVolume(it)
                    }
                    backgroundVolume?.let {
                        mBackgroundShadow = it
                        group?.setVolume(it)
                    }
                    if (mVolumeChanged) {
                        showVolumePanel(true, group)
                    }
                }
                ActionType.TYPE_THEME -> {
                    val payload = action.temps
                    // temps holds the OnlineItem at index 0 and the theme plugin at index 1.
                    // Either may be null and is passed on as is.
                    val config = payload?.get(0) as? OnlineItem
                    val plugin = payload?.get(1) as? IThemePlugin

                    applyThemeSelection(config, plugin)
                    applyTheme(config, plugin, true)
                }
                else -> {}
            }
        } else if (action is DurationAction) {
            if (action.type == ActionType.TYPE_DURATION) {
                // Copies the action's saved state into the live effect with the same identity.
                // Nothing happens if that effect no longer exists.
                val bean = action.effect() ?: return
                val effect = mVideoEditorManager.findEffect(bean.identity) ?: return
                effect.copyFrom(bean)
                refreshEditState()
            }
        } else if (action is AddAction) {
            // Undoing an add closes the panel that belongs to the removed effect. Redoing it
            // reopens the panel through showEffectPanel.
            if (undo) {
                val bean = action.effect()
                if (bean is EffectGroup) {
                    if (mBottomLayoutIsShow) {
                        showVolumePanel(false, null)
                        showBottomMusicList(false)
                    }
                } else if (bean is OpacityEditorBean) {
                    if (mEditMenuLayoutIsShow) {
                        setFontEditMenu(false)
                    }
                }
            } else if (redo) {
                showEffectPanel(action.effect())
            }
        }

        // The gesture layer hears about every non-null action, after the type-specific handling
        // above.
        mCustomGestureFrameLayout.onActionApplied(action)

        if (mTrimLayoutIsShow) {
            // The trim layout is re-shown for mCurrentEditBean, not for the effect the action
            // touched.
            setTrimVisible(true, mCurrentEditBean)
        }
        if (mCanExport) {
            toggleBottomFunctions(true)
        }
    }

    override fun onTimelineChanged() {
        // Re-renders the frame at the current position and hides the loading shown for picked
        // videos.
        mNeedResume = true
        val time = mVideoEditorManager.currentPosition()
        mVideoEditorManager.renderFrame(time, mCustomGestureFrameLayout, false)
        toggleLoading(false)
    }

    override fun onAction(action: BaseAction) {
        // Every user action goes into the manager's history.
        mVideoEditorManager.recordAction(action)
    }

    /**
     * Every panel is closed first, and then only the one matching the effect's type is opened. A
     * null effect leaves all panels closed and bottom functions hidden.
     */
    private fun showEffectPanel(effect: EditState?) {
        mSelectedEditBean = effect
        setTrimVisible(false)
        toggleBottomFunctions(false)
        setFontEditMenu(false)
        showVolumePanel(false, null)
        setBottomStickerVisible(false)
        setFrameCropMenu(false)
        showEditTabs(false)

        // Bottom functions come back only for a visible effect.
        toggleBottomFunctions(effect?.isVisible == true)

        when (effect) {
            is FilterEditorBean, is FrameEditorBean -> {
                // these effects open no edit panel
            }
            is OpacityEditorBean -> {
                setFontEditMenu(true)
            }
            is EffectGroup -> {
                showVolumePanel(true, effect)
            }
        }
    }

    companion object Launcher {
        /**
         * Extras: pick_data_temp_storage_key carries dataKey and fun_type carries funType.
         */
        fun start(context: Context, dataKey: String, funType: Int) {
            context.startActivity(Intent(context, VideoEditorActivity::class.java).apply {
                putExtra("pick_data_temp_storage_key", dataKey)
                putExtra("fun_type", funType)
            })
        }
    }
}
