/*
 * Runs the video editor screen: picked media are loaded into a VideoEditorManager and shown on the
 * gesture preview and the timeline strip, while menus for themes, music, frame and crop, text,
 * stickers and clip trim take turns in one shared bottom row and a second bar above it. Each panel
 * function takes a show flag, reuses cached item holders and rebinds listeners that capture that
 * call's arguments; hiding a panel lays out its parent panel or the main row. Edits go through
 * onAction into the manager's history, and onActionApplied writes undone or redone values back.
 * Saving runs through onSave, exportVideo, the saving overlay, then sharing.
 */
package com.pribelio.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.android.absbase.utils.DensityUtils
import com.android.absbase.utils.ResourceUtils
import com.pribelio.R
import com.pribelio.app.Base2Activity
import com.pribelio.function.AspectRatio
import com.pribelio.function.editor.EditorCallback
import com.pribelio.function.editor.EditorListener
import com.pribelio.function.editor.VideoEditorManager
import com.pribelio.function.editor.action.ActionHistory
import com.pribelio.function.editor.core.EditState
import com.pribelio.function.editor.core.EffectGroup
import com.pribelio.function.online.OnlineConfigManager
import com.pribelio.function.online.OnlineItem
import com.pribelio.plugins.theme.IThemePlugin
import com.pribelio.ui.bean.ThumbnailBean
import com.pribelio.ui.dialog.SaveDialog
import com.pribelio.ui.widget.CircleSeekBar
import com.pribelio.ui.widget.ColorView
import com.pribelio.ui.widget.EffectEditLayout
import com.pribelio.ui.widget.EffectListView
import com.pribelio.ui.widget.FontView
import com.pribelio.ui.widget.IndicativeHorizontalScrollView
import com.pribelio.ui.widget.LoadingView
import com.pribelio.ui.widget.MediaTrimView
import com.pribelio.ui.widget.SavingVideoView
import com.pribelio.ui.widget.SoundTrimView
import com.pribelio.ui.widget.gesture.CustomGestureFrameLayout
import android.view.ViewStub
import com.pribelio.function.editor.OnEffectSelectListener
import com.pribelio.function.resource.ResourceWarmer
import com.pribelio.function.export.VideoExporter
import com.pribelio.function.player.callback.PlayerListener
import android.view.Gravity
import android.widget.FrameLayout
import com.android.absbase.utils.DimenUtils
import com.android.absbase.utils.TaskRunner
import com.pribelio.function.editor.action.ActionCallback
import com.pribelio.function.editor.action.ActionType
import com.pribelio.function.editor.action.MultiListAction
import com.pribelio.function.editor.action.PayloadAction
import com.pribelio.function.music.SongInfo
import android.support.v4.content.res.ResourcesCompat
import com.android.absbase.utils.StoreUtils
import com.pribelio.ui.dialog.AlertDialogs
import com.android.absbase.utils.DeviceUtils
import com.pribelio.function.editor.core.TransitionBean
import com.pribelio.function.overlay.BuiltinTransitions
import com.pribelio.plugins.theme.IDynamicTextBean
import com.pribelio.ui.dialog.TextInputShade
import com.pribelio.ui.widget.SettingCheck
import com.pribelio.utils.AsyncTask
import android.graphics.PorterDuff
import android.graphics.Typeface
import com.android.absbase.utils.ResUtils
import com.android.absbase.utils.ToastUtils
import com.pribelio.function.online.listener.DownloadListener
import com.pribelio.function.online.OnlineDataManager
import com.pribelio.function.overlay.OverlayManager
import com.pribelio.utils.AppCleaner
import java.util.ArrayList
import android.graphics.BitmapFactory
import com.pribelio.function.music.MusicRepository
import com.pribelio.function.overlay.OverlayRepository
import com.pribelio.plugins.theme.AudioStyle
import com.pribelio.utils.BitmapUtils
import java.util.Collections
import com.pribelio.function.music.MusicTrack
import com.pribelio.function.music.TimeFormatter
import com.pribelio.ui.widget.CustomNumSeekBar
import com.pribelio.ui.widget.SeekBarChangeListener
import com.pribelio.ui.widget.gesture.GestureTarget
import android.graphics.Color
import android.util.TypedValue
import com.android.absbase.ui.widget.drawable.TextDrawable
import android.text.TextUtils
import com.android.absbase.AppContext
import com.pribelio.function.font.FontDownloader
import com.pribelio.function.editor.core.OpacityEditorBean
import android.support.annotation.UiThread
import android.view.View.OnClickListener
import com.android.absbase.utils.ScreenUtils
import com.pribelio.function.sticker.StickerManager
import com.pribelio.function.sticker.StickerType
import com.pribelio.function.TimedCache
import com.pribelio.function.editor.core.EffectData
import com.pribelio.function.editor.core.ImageEffectBean
import com.pribelio.function.editor.core.VideoEffectBean
import com.pribelio.function.session.EditSession
import com.pribelio.utils.EffectTypeIds
import android.os.Parcelable
import com.pribelio.function.editor.action.AddAction
import com.pribelio.function.editor.action.BaseAction
import com.pribelio.function.editor.action.DurationAction
import com.pribelio.function.editor.core.FilterEditorBean
import com.pribelio.function.editor.core.FrameEditorBean
import com.pribelio.function.editor.core.StickerEditorBean
import com.pribelio.function.resource.ResourceRegistry
import com.pribelio.function.billing.BillingPrefs
import android.net.Uri
import com.adsdk.core.loader.AdLoader
import com.android.absbase.helper.log.LogHelper
import com.android.absbase.utils.DebugUtils
import com.pribelio.function.ad.config.AdConfigFactory
import com.pribelio.function.export.ExportResult
import com.pribelio.utils.FileUtils
import java.io.File

/**
 * Listens to its own buttons, the player, the editor, the history, the online config, the save
 * dialog, the timeline strip and the gesture layout; each of these callbacks ends in the panel and
 * refresh functions below.
 */
public class VideoEditorActivity : Base2Activity(), View.OnClickListener, PlayerListener, EditorListener, EditorCallback, ActionCallback,
    ActionHistory.Action, ActionHistory.ActionListener, OnEffectSelectListener, OnlineConfigManager.OnlineDataListener, SaveDialog.Listener, EffectEditLayout.Listener, CustomGestureFrameLayout.Listener {
    /**
     * Main-row item that opens clip mode (clip list, trim and delete tabs) through
     * toggleBottomFunctions.
     */
    private var trimItem: ItemViewHolder? = null
    private var actionButtonPanel: RelativeLayout? = null
    private var controlContainer: ViewGroup? = null
    private var lightingPanel: ItemViewHolder? = null
    private var contrastPanel: ItemViewHolder? = null
    /**
     * Read from the "fun_type" extra in onCreate before initViews. At the end of initViews, 1
     * opens the music list and 2 the frame and crop menu; any other value leaves the main row.
     */
    private var funType : Int = 0
    private var selectedFontView: FontView? = null
    private var colorsPanel: ItemViewHolder? = null
    private var effectList: EffectListView? = null
    private var shadowsPanel: ItemViewHolder? = null
    private var volumePanelView: ViewGroup? = null
    private lateinit var mVideoEditorManager: VideoEditorManager
    /**
     * Set by onTimelineChanged once the timeline has rendered, and cleared when picked videos
     * start loading; while true, onResume seeks to the current time and refreshEditState renders
     * the current frame.
     */
    private var mNeedResumeEffect: Boolean = false
    private var highlightsPanel: ItemViewHolder? = null
    private var optionColorPanel: ItemViewHolder? = null
    private var saturationPanel: ItemViewHolder? = null
    /**
     * True while the clip trim view fills the main row; undo, redo and gesture moves re-show it
     * for currentClip only while this is set.
     */
    private var mTrimShown: Boolean = false
    private lateinit var mBottomHorizontalScrollView: IndicativeHorizontalScrollView
    private var sharpnessPanel: ItemViewHolder? = null
    private var temperaturePanel: ItemViewHolder? = null
    private var fadePanel: ItemViewHolder? = null
    private var isCancelEdit: Boolean = false
    private var vignettePanel: ItemViewHolder? = null
    private var firstOfTimeGroup: EffectGroup? = null
    private var grainPanel: ItemViewHolder? = null
    private var cropPanel: ItemViewHolder? = null
    private var flipPanelH: ItemViewHolder? = null
    private var flipPanelV: ItemViewHolder? = null
    private var selectedColorView: ColorView? = null
    private var ratiosPanel: ItemViewHolder? = null
    private var multiPanels = false
    private var stickerPanel: ItemViewHolder? = null
    private var filterPanel: ItemViewHolder? = null
    private var durationTextView: TextView? = null
    private var savingView: SavingVideoView? = null
    /**
     * Mirrors the show flag of the last showMusicPanel call; onActionApplied checks it before
     * reopening the volume panel after a song replace, or before closing the music panels after an
     * undone add.
     */
    private var audioEditing : Boolean = false
    private var currentIndex: Int = 0
    private var selectedThemeItem: ItemViewHolder? = null
    private var adjustemPanel: ItemViewHolder? = null
    private var textSeekBar: CircleSeekBar? = null
    private var secondOfTimeGroup: EffectGroup? = null
    private var musicPanel: ItemViewHolder? = null
    private var currentItemBean: OnlineItem? = null
    private var opacityTextView: TextView? = null
    private var mThumbnails: java.util.ArrayList<ThumbnailBean>? = null
    private lateinit var mEffectEditLayout: EffectEditLayout
    private var textPanel: ItemViewHolder? = null
    /**
     * Clip chosen in the clip list, or the gesture selection that updateSecondLayout takes over.
     * The trim and delete tabs act on it, and it is reset to null whenever that clip is removed.
     */
    private var currentClip: EditState? = null
    private var currentAudioEffect: EditState? = null
    private var isInitDefultLayout: Boolean = false
    private var templatePanel: ItemViewHolder? = null
    private var frameIndex = 0
    private var soundtrackSeekBar: CircleSeekBar? = null
    private var songOffset : Int = 0
    private var playPauseIcon: ImageView? = null
    private var themeBarShown = false
    private var templateRatiosPanel: ItemViewHolder? = null
    private var currentSong: String? = null
    private var soundtrackTextView: TextView? = null
    private var controlPanelContainer: ViewGroup? = null
    private var currentUIIndex: Int? = null
    private var controlButtonPanel: RelativeLayout? = null
    private var mRestoredThumbnails: java.util.ArrayList<ThumbnailBean>? = null
    private var fontLeftItem: ItemViewHolder? = null
    private lateinit var mCustomGestureFrameLayout: CustomGestureFrameLayout
    private var resumePlay = false
    private var backTabItem: ItemViewHolder? = null
    private var opacitySeekBar: CircleSeekBar? = null
    private var isOpenVideoFullScreen: Boolean = false
    private var soundTrim: SoundTrimView? = null
    private var mMediaTrimView: MediaTrimView? = null
    private var loadingView: LoadingView? = null
    /**
     * Together with currentItemBean, the theme chosen last. applyTheme's delayed callback compares
     * both with its own arguments, so a theme that finishes loading after the user picked another
     * one is not switched in.
     */
    private var currentThemePlugin: IThemePlugin? = null
    private var rightTabItem1: ItemViewHolder? = null
    private var originalTextView: TextView? = null
    /**
     * Tint for the highlighted ratio icon in highlightItem.
     */
    private val mainColor = ResourceUtils.getColor(R.color.main_color_tone)
    private var fontItemCreateItems: ArrayList<ItemViewHolder> = arrayListOf<ItemViewHolder>()
    private var fontEditItemCoverItems: ArrayList<ItemViewHolder> = arrayListOf<ItemViewHolder>()
    private val maxTabs = 4
    private val stepSize = 1
    private val itemsPerRow = 2
    private var mediaEditPanelItems: ArrayList<ItemViewHolder> = arrayListOf<ItemViewHolder>()
    /**
     * Last volumes set from the volume seek bars or from an undone volume change; originalVolume
     * becomes the output of the recorded original-track action.
     */
    private var originalVolume = EffectGroup.DEFAULT_VOLUME
    private var soundtrackVolume = EffectGroup.DEFAULT_VOLUME
    private var brushSubPanelItems: ArrayList<ItemViewHolder> = arrayListOf<ItemViewHolder>()
    private var fontItemCoverItems: ArrayList<ItemViewHolder> = arrayListOf<ItemViewHolder>()
    private var aspectRatio: AspectRatio = AspectRatio.getDefault()
    private var audioEditPanelItem: ArrayList<ItemViewHolder> = arrayListOf<ItemViewHolder>()
    /**
     * Last opacity from the opacity seek bar, starting at 100. setFontEditMenu draws it as text on
     * the opacity item, so the item follows the bar rather than the selected text.
     */
    private var fontOpacityValue = 100
    private var filterItems: ArrayList<ItemViewHolder> = arrayListOf<ItemViewHolder>()
    private var filterItems1: ArrayList<ItemViewHolder> = arrayListOf<ItemViewHolder>()
    /**
     * Set false while setTrimVisible's handle callback trims a clip and back to true afterwards;
     * updateEffectRange re-shows the trim view only while it is true.
     */
    private var enabled: Boolean = true
    private val dp10: Float = DensityUtils.dpToPx(10F)
    /**
     * Default width for main-row items that arrive without layout params.
     */
    private val bottomBtnWidth = ResourceUtils.getDimension(R.dimen.video_edit_bottom_btn_width)
    /**
     * Width of each of the six main bottom items, applied by initBottomItems.
     */
    private val itemWidth = ResourceUtils.getDimension(R.dimen.video_edit_bottom_main_btn_width)
    /**
     * Width held back for the back tab when a panel fills the row; the volume, trim and opacity
     * panels subtract it from the screen width.
     */
    private val secondBtnWidth = ResourceUtils.getDimension(R.dimen.video_edit_bottom_second_btn_width)
    private var frames: List<List<Bitmap>> = ArrayList<List<Bitmap>>()

    companion object {
        // Tag for the debug log of export run time in exportVideo.
        private val classTag: String = VideoEditorActivity::class.java.name
        // Extra name for the TimedCache key of the picked thumbnails; start writes the same
        // literal.
        private const val PICK_DATA_TEMP_STORAGE_KEY: String = "pick_data_temp_storage_key"
        // Bundle key under which onSaveInstanceState keeps the thumbnail list and
        // onRestoreInstanceState reads it back.
        private const val SAVE_RESTORE_KEY_THUMBNAILS = "save_restore_thumb"

        // Opens the editor for the picked data stored under dataKey.
        fun start(context: Context, dataKey: String, funType: Int) {
            // The extra names must match what loadIntentData and onCreate read; a changed literal
            // here would leave the editor empty or on the default menu.
            val intent = Intent(context, VideoEditorActivity::class.java)
            intent.putExtra("pick_data_temp_storage_key", dataKey)
            intent.putExtra("fun_type", funType)
            context.startActivity(intent)
        }

        // Accessors for DownloadCallback, ThemeLoadCallback and ThemeSwitchRunnable, which reach
        // the activity's private state under these names.
        fun getStickerPackItems(activity: VideoEditorActivity): ArrayList<ItemViewHolder> = activity.stickerPackItems
        fun getReadyPackCount(activity: VideoEditorActivity): Int = activity.readyPackCount
        fun setReadyPackCount(activity: VideoEditorActivity, count: Int) { activity.readyPackCount = count }
        fun isStickerPanelShown(activity: VideoEditorActivity): Boolean = activity.bottomStickerShown
        fun populateSecondLayout(activity: VideoEditorActivity, show: Boolean, key: String?) = activity.populateSecondLayout(show, key)
        fun selectItem(activity: VideoEditorActivity, holder: ItemViewHolder?) = activity.selectBottomItem(holder)
        fun getVideoEditorManager(activity: VideoEditorActivity): VideoEditorManager = activity.mVideoEditorManager
        fun refreshEditState(activity: VideoEditorActivity) = activity.refreshEditState()
        fun getGestureLayout(activity: VideoEditorActivity): CustomGestureFrameLayout = activity.mCustomGestureFrameLayout
        fun toggleLoading(activity: VideoEditorActivity, show: Boolean) = activity.toggleLoading(show)
        fun showUnsupportedDialog(activity: VideoEditorActivity) = activity.showUnsupportedDialog()
        // True only when both the online item and the plugin equal the activity's current theme
        // pair.
        fun isCurrentTheme(activity: VideoEditorActivity, item: OnlineItem?, plugin: IThemePlugin?): Boolean =
            activity.currentItemBean == item && activity.currentThemePlugin == plugin
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_edit)
        // The manager must exist before initViews, which registers the timeline strip as a player
        // listener and sets the action callback on it.
        mVideoEditorManager = VideoEditorManager(this)
        mVideoEditorManager.addPlayerListener(this)
        // A missing intent or extra gives 0, the plain main row.
        funType = intent?.getIntExtra("fun_type", 0) ?: 0
        initViews()
        // Runs after initViews because its posted step hands the tracks to views found there. It
        // returns at once and loads on a worker thread.
        loadIntentData()
        // Paired with removeListener in onDestroy; onOnlineDataLoaded then refreshes the theme
        // list while that list is shown.
        OnlineConfigManager.getInstance().addListener(this)
    }





    /**
     * Holder for the second left tab, which the frame and crop menu uses as the crop entry.
     */
    private var leftTabItem2: ItemViewHolder? = null


    /**
     * Undo, redo, play, full screen, back and save buttons from the title and preview areas; the
     * activity handles all their clicks in onClick.
     */
    private lateinit var mBtnRevert: ImageView
    private lateinit var mBtnRestore: ImageView
    private lateinit var mBtnPlay: ImageView
    private lateinit var mBtnFullScreen: ImageView
    private lateinit var mBtnBack: ImageView
    private lateinit var mBtnSave: TextView

    /**
     * Quality picker shown by the save button; it reports the choice to onSave.
     */
    private lateinit var mSaveDialog: SaveDialog

    /**
     * 初始化View
     */
    private fun initViews() {
        mTitlePanel = findViewById(R.id.title_panel)
        mEffectEditLayout = findViewById(R.id.effect_edit)
        // The strip reports state changes, selection, edits and drags to this activity.
        mEffectEditLayout.setOnEffectStateChangeListener(this)
        mEffectEditLayout.setOnEffectSelectListener(this)
        mEffectEditLayout.setOnEffectEditListener(this)
        mEffectEditLayout.setOnDragStateListener(this)
        mBottomFunLayout = findViewById(R.id.bottom_fun_layout)
        mBottomBarSecondContainer = findViewById(R.id.bottom_bar_second_container)
        mBottomFunSecondLayout = findViewById(R.id.bottom_fun_second_layout)
        mBottomFunSecondScrollView = findViewById(R.id.bottom_fun_second_scroll_view)
        mBottomHorizontalScrollView = findViewById(R.id.bottom_fun_scroll_view)
        mFunctionContainer = findViewById(R.id.rl_function_container)
        mRevertAndRestoreLayout = findViewById(R.id.revert_and_restore)
        mBtnRevert = findViewById(R.id.iv_revert)
        mBtnRevert.setOnClickListener(this)
        // 0.2 alpha is the disabled look used for these buttons and for every tab;
        // updateRevertRestoreAlpha raises it to 1 once the history allows the step.
        mBtnRevert.alpha = 0.2f
        mBtnRestore = findViewById(R.id.iv_restore)
        mBtnRestore.setOnClickListener(this)
        mBtnRestore.alpha = 0.2f
        mBtnPlay = findViewById(R.id.iv_play)
        mBtnPlay.setOnClickListener(this)
        mBtnFullScreen = findViewById(R.id.iv_full_screen)
        mBtnFullScreen.setOnClickListener(this)
        mBtnBack = findViewById(R.id.back)
        mBtnBack.setOnClickListener(this)
        mBtnSave = findViewById(R.id.save)
        mBtnSave.setOnClickListener(this)
        // The preview layout reports added actions, video readiness, selection and edits to this
        // activity.
        mCustomGestureFrameLayout = findViewById(R.id.edit_gesture_container)
        mCustomGestureFrameLayout.setOnAddActionListener(this)
        mCustomGestureFrameLayout.setOnVideoPreparedListener(this)
        mCustomGestureFrameLayout.setOnEffectSelectListener(this)
        mCustomGestureFrameLayout.setOnEffectEditListener(this)
        // Lays out the six main items and hides the second bar before any panel can be opened.
        initBottomItems()
        setBottomBarSecondVisible(false)

        // 设置视频编辑器回调
        mVideoEditorManager.addPlayerListener(mEffectEditLayout)
        // Recorded actions and undo or redo results come back through execute and onActionApplied.
        mVideoEditorManager.setActionCallback(this)
        updateRevertRestoreAlpha()
        // Stays visible until onTimelineChanged hides it after the first render.
        toggleLoading(true)
        mSaveDialog = SaveDialog(this)
        mSaveDialog.setCancelable(true)
        // The save dialog reports the chosen quality to onSave.
        mSaveDialog.setTextInputListener(this)
        mEffectEditLayout.setOnItemListener(object : EffectEditLayout.OnItemListener {
            override fun onItemChanged() {
                // A change in the strip refreshes manager, strip and preview together.
                refreshEditState()
                updateSecondLayout(clipListShown, null)
            }

        })
        // Opens a start panel after the bottom items exist, since both panels lay themselves out
        // over them.
        when (funType) {
            1 -> showBottomMusicList(true, false, null)
            2 -> setFrameCropMenu(true)
        }

    }

    override fun showPauseIcon() {
        mBtnPlay.setImageResource(R.drawable.icon_edit_pause)
    }

    override fun showPlayIcon() {
        mBtnPlay.setImageResource(R.drawable.icon_edit_play)

    }

    /**
     * Resets the icon and moves the playhead back to 0 without restarting playback.
     */
    override fun onPlaybackEnded() {
        mBtnPlay.setImageResource(R.drawable.icon_edit_play)
        mVideoEditorManager.seekTo(0, mCustomGestureFrameLayout, false)
    }

    override fun onPlayProgress(current: Long, total: Long, requestSeekBar: Boolean) {
        // Each progress tick renders the frame at that time on the preview.
        mVideoEditorManager.renderFrame(current, mCustomGestureFrameLayout, false)
    }

    /**
     * 显示/隐藏loading
     */
    private fun toggleLoading(show: Boolean) {
        // The ViewStub is inflated on the first show only, because a stub can be inflated once. A
        // hide before any show does nothing, since loadingView is still null.
        if (loadingView == null && show) {
            loadingView = (findViewById<View>(R.id.loading_view) as ViewStub).inflate() as LoadingView
        }
        if (show) {
            loadingView?.show()
        } else {
            loadingView?.hide()
        }
    }

    /**
     * Shows or hides the saving overlay. On hide, cancel aborts the export and skips callback;
     * otherwise callback runs either at once or after the completion animation.
     */
    private fun showSaving(
        show: Boolean, cancel: Boolean = false, animate: Boolean = false, callback: Runnable? = null, timeout: Long = 10000L
    ) {
        // Inflated on the first show; its cancel button calls back here with cancel set.
        if (savingView == null && show) {
            savingView = (findViewById<View>(R.id.saving_view) as ViewStub).inflate() as SavingVideoView
            savingView?.setCancelClickListener { showSaving(false, true) }
        }
        if (show) {
            savingView?.show()
            // timeout, which onSave sets to the timeline duration, and 5000 go to startProgress.
            savingView?.startProgress(timeout, 5000L)
        } else {
            // Cancel hides at once and stops the exporter and the resource warmer; callback is not
            // run.
            if (cancel) {
                savingView?.hide()
                VideoExporter.cancel()
                ResourceWarmer.cancel()
            } else {
                // Example: animate true shows the completion state, then runs callback and hides
                // after 300 ms; animate false runs callback and hides with delay 0.
                val delay: Long = if (animate) 300L else 0L
                val runnable = Runnable {
                    callback?.run()
                    savingView?.hide(delay)
                }
                if (animate) {
                    savingView?.showComplete(runnable)
                } else {
                    runnable.run()
                }
            }
        }
    }

    //region bottom item

    private fun setupBackTab(visible: Boolean, listener: View.OnClickListener? = this) {
        // The holder wraps the layout's back tab and is created once; the listener given at
        // creation is replaced by setOnClickListener below on every call. The default listener is
        // the activity, whose onClick answers the back tab with initBottomItems.
        if (backTabItem == null) {
            backTabItem = ItemViewHolder.Factory.createFromExisting(this, R.id.bottom_tab_item_back, R.string.video_edit_bottom_item_back, R.drawable.icon_edit_bar_back, listener)
        }
        backTabItem?.setOnClickListener(listener)
        if (visible) {
            backTabItem?.setRootVisibility(View.VISIBLE)
        } else {
            backTabItem?.setRootVisibility(View.GONE)
        }
    }

    /**
     * Reuses the holder for the first left tab. A null text or icon keeps the previous one;
     * enabled only sets alpha to 1 or 0.2 and leaves clicks on. The holder's tag is cleared, so
     * callers such as setFrameCropMenu set their own tag after this call.
     */
    private fun setupLeftTab1(visible: Boolean, textId: Int? = null, icon: Int? = null, enabled: Boolean = true, listener: View.OnClickListener? = null): ItemViewHolder {
        if (leftTab == null) {
            leftTab = ItemViewHolder.Factory.createFromExisting(this, R.id.bottom_tab_item_left_1, textId, icon, listener)
        }
        leftTab!!.setOnClickListener(listener)
        if (textId != null) {
            leftTab!!.setText(textId)
        }
        if (icon != null) {
            leftTab!!.setImageResource(icon)
        }
        if (enabled) {
            leftTab!!.rootView?.alpha = 1f
        } else {
            leftTab!!.rootView?.alpha = 0.2f
        }
        leftTab!!.tag = null
        leftTab!!.setRootVisible(visible)
        return leftTab!!
    }

    /**
     * Same as setupLeftTab1, for the second left tab.
     */
    private fun setupLeftTab2(visible: Boolean, textId: Int? = null, icon: Int? = null, enabled: Boolean = true, listener: View.OnClickListener? = null): ItemViewHolder {
        if (leftTabItem2 == null) {
            leftTabItem2 = ItemViewHolder.Factory.createFromExisting(this, R.id.bottom_tab_item_left_2, textId, icon, listener)
        }
        leftTabItem2!!.setOnClickListener(listener)
        if (textId != null) {
            leftTabItem2!!.setText(textId)
        }
        if (icon != null) {
            leftTabItem2!!.setImageResource(icon)
        }
        if (enabled) {
            leftTabItem2!!.rootView?.alpha = 1f
        } else {
            leftTabItem2!!.rootView?.alpha = 0.2f
        }
        leftTabItem2!!.tag = null
        leftTabItem2!!.setRootVisible(visible)
        return leftTabItem2!!
    }

    /**
     * Unlike the other tab setups, enabled defaults to false, so a bare setupRightTab1(false) also
     * dims the tab; the tag is not touched here.
     */
    private fun setupRightTab1(visible: Boolean, textId: Int? = null, icon: Int? = null, enabled: Boolean = false, listener: View.OnClickListener? = null) {
        if (rightTabItem1 == null) {
            rightTabItem1 = ItemViewHolder.Factory.createFromExisting(this, R.id.bottom_tab_item_right_1, textId, icon, listener)
        }
        rightTabItem1?.setOnClickListener(listener)
        if (textId != null) {
            rightTabItem1?.setText(textId)
        }
        if (icon != null) {
            rightTabItem1?.setImageResource(icon)
        }
        if (enabled) {
            rightTabItem1?.rootView?.alpha = 1f
        } else {
            rightTabItem1?.rootView?.alpha = 0.2f
        }
        rightTabItem1?.setRootVisible(visible)
    }

    //endregion





    private var bottomItems: ArrayList<ItemViewHolder> = ArrayList()
    /**
     * The second bar's horizontal scroller; the music info, the clip list and the theme texts turn
     * its scrolling off.
     */
    private lateinit var mBottomFunSecondScrollView: IndicativeHorizontalScrollView
    private lateinit var mBottomFunLayout: LinearLayout
    private lateinit var mBottomBarSecondContainer: RelativeLayout
    private lateinit var mBottomFunSecondLayout: LinearLayout
    private var bottomContainer1: ViewGroup? = null


    /**
     * Replaces the main row with the given holders and hides all six right tabs first, so a menu
     * laid out here never shows stale tabs. Holders keep their own layout params; only those
     * without any get itemWidth (or bottomBtnWidth) by itemHeight (or MATCH_PARENT). The gravity
     * applies only when the row sits in a FrameLayout.
     */
    internal fun layoutBottomItems(items: List<ItemViewHolder>, align: Int = Gravity.CENTER,
            itemWidth: Int? = null, itemHeight: Int? = null) {
        setupRightTab1(false)
        configureRightTabItemFive(false)
        configureRightTabItemSix(false)
        configureRightTabItemTwo(false)
        configureRightTabItemThree(false)
        configureRightTabItemFour(false)
        // Clearing first detaches cached holders from the row, since addView rejects a view that
        // still has a parent.
        mBottomFunLayout.removeAllViews()
        mBottomHorizontalScrollView.setScrollable(true)
        items.forEach {
            it.rootView?.let { v ->
                val params = v.layoutParams
                        ?: LinearLayout.LayoutParams(itemWidth ?: bottomBtnWidth.toInt(),
                                itemHeight ?: ViewGroup.LayoutParams.MATCH_PARENT)
                        .also { lp -> lp.gravity = Gravity.CENTER_VERTICAL }
                mBottomFunLayout.addView(v, params)
            }
        }
        (mBottomFunLayout.layoutParams as? FrameLayout.LayoutParams)?.let {
            it.gravity = align
        }
    }

    /**
     * Like layoutBottomItems but for plain views. It leaves the right tabs as they are and scrolls
     * the row back to its start.
     */
    private fun layoutBottomViews(items: List<View>, align: Int = Gravity.CENTER,
            itemWidth: Int? = null, itemHeight: Int? = null) {
        mBottomFunLayout.removeAllViews()
        mBottomHorizontalScrollView.setScrollable(true)
        items.forEach { v ->
            var params = v.layoutParams
            if (params == null) {
                params = LinearLayout.LayoutParams(itemWidth ?: bottomBtnWidth.toInt(),
                        itemHeight ?: ViewGroup.LayoutParams.MATCH_PARENT)
                    .also { lp -> lp.gravity = Gravity.CENTER_VERTICAL }
            }
            mBottomFunLayout.addView(v, params)
        }
        mBottomHorizontalScrollView.scrollTo(0, 0)
        (mBottomFunLayout.layoutParams as? FrameLayout.LayoutParams)?.let {
            it.gravity = align
        }
    }

    private fun layoutBottomSecondItems(items: List<ItemViewHolder>,
            align: Int = Gravity.CENTER, itemWidth: Int? = null, itemHeight: Int? = null) {
        // A sub-menu's items fill the main row beside the tabs, which stay as they are (unlike
        // layoutBottomItems). The second bar above keeps what its panel put there (sticker
        // previews, music info, the clip list, the theme text bar).
        mBottomFunLayout.removeAllViews()
        mBottomHorizontalScrollView.setScrollable(true)
        items.forEach {
            it.rootView?.let { v ->
                val params = v.layoutParams
                        ?: LinearLayout.LayoutParams(itemWidth ?: bottomBtnWidth.toInt(),
                                itemHeight ?: ViewGroup.LayoutParams.MATCH_PARENT)
                        .also { lp -> lp.gravity = Gravity.CENTER_VERTICAL }
                mBottomFunLayout.addView(v, params)
            }
        }
        (mBottomFunLayout.layoutParams as? FrameLayout.LayoutParams)?.let {
            it.gravity = align
        }
    }

    /**
     * Every call resets the second bar to 70 dp, so callers that need another height (40, 90 or
     * 140 dp) set it after calling this.
     */
    private fun setBottomBarSecondVisible(visible: Boolean) {
        mBottomBarSecondContainer.layoutParams.also {
            it.height = DimenUtils.dpToPx(70.0F)
            mBottomBarSecondContainer.layoutParams = it
        }
        mBottomFunSecondScrollView.setScrollable(true)
        if (visible) {
            mBottomBarSecondContainer.visibility = View.VISIBLE
        } else {
            mBottomBarSecondContainer.visibility = View.GONE
        }
    }

    private var musicItem: ItemViewHolder? = null
    private var formatItem: ItemViewHolder? = null
    private var textItem: ItemViewHolder? = null
    private var stickerItem: ItemViewHolder? = null

    private fun initBottomItems() {
        // The six items are created only once. Later calls reuse the same holders, and the order
        // added below is the order shown.
        if (bottomItems.isEmpty()) {
            // Each main item uses the activity as listener; onClick tells them apart by root id.
            musicItem = ItemViewHolder.Factory.createFromLayout(this,
                    R.layout.edit_bottom_item_view,
                    R.string.video_edit_bottom_item_music,
                    R.drawable.icon_edit_music, this)
            formatItem = ItemViewHolder.Factory.createFromLayout(this,
                    R.layout.edit_bottom_item_view,
                    R.string.video_edit_bottom_item_format,
                    R.drawable.icon_edit_size, this)
            textItem = ItemViewHolder.Factory.createFromLayout(this,
                    R.layout.edit_bottom_item_view,
                    R.string.video_edit_bottom_item_text,
                    R.drawable.icon_edit_font, this)
            stickerItem = ItemViewHolder.Factory.createFromLayout(this,
                    R.layout.edit_bottom_item_view,
                    R.string.video_edit_bottom_item_sticker,
                    R.drawable.icon_edit_sticker, this)
            trimItem = ItemViewHolder.Factory.createFromLayout(this, R.layout.edit_bottom_item_view, R.string.video_edit_bottom_item_trim,
                    R.drawable.icon_edit_trim, this)
            // The theme entry that onClick answers with the theme bar; nothing else creates it.
            themeItem = ItemViewHolder.Factory.createFromLayout(this, R.layout.edit_bottom_item_view,
                    R.string.video_edit_bottom_item_theme, R.drawable.icon_edit_theme, this)

            // The order added is the order shown: theme, music, format, text, sticker, trim.
            bottomItems.add(themeItem!!)
            bottomItems.add(musicItem!!)
            bottomItems.add(formatItem!!)
            bottomItems.add(textItem!!)
            bottomItems.add(stickerItem!!)
            bottomItems.add(trimItem!!)
        }
        // The theme bar is left, so a theme download finishing later must not lay it out again.
        themeBarShown = false
        // In the main row the back tab is hidden and its listener cleared.
        setupBackTab(false, null)
        // Centered on both axes, with itemWidth as the width for items that have no params of
        // their own.
        layoutBottomItems(bottomItems, Gravity.CENTER_VERTICAL or Gravity.CENTER_HORIZONTAL,
                itemWidth = itemWidth.toInt())
    }

    private var rightTabItemTwo: ItemViewHolder? = null

    /**
     * Same pattern as setupRightTab1, for the second right tab, but enable defaults to true; a
     * null title or icon keeps the current one.
     */
    private fun configureRightTabItemTwo(show: Boolean, titleRes: Int? = null,
            iconRes: Int? = null, enable: Boolean = true, click: View.OnClickListener? = null) {
        if (rightTabItemTwo == null) {
            rightTabItemTwo = ItemViewHolder.Factory.createFromExisting(this, R.id.bottom_tab_item_right_2, titleRes, iconRes, click)
        }
        rightTabItemTwo?.setOnClickListener(click)
        titleRes?.also { rightTabItemTwo?.setText(titleRes) }
        iconRes?.also { rightTabItemTwo?.setImageResource(iconRes) }
        if (enable) {
            rightTabItemTwo?.rootView?.alpha = 1F
        } else {
            rightTabItemTwo?.rootView?.alpha = 0.2F
        }
        rightTabItemTwo?.setRootVisible(show)
    }

    private var rightTabItemThree: ItemViewHolder? = null

    private fun configureRightTabItemThree(show: Boolean, titleRes: Int? = null,
            iconRes: Int? = null, enable: Boolean = true, click: View.OnClickListener? = null) {
        if (rightTabItemThree == null) {
            rightTabItemThree = ItemViewHolder.Factory.createFromExisting(this, R.id.bottom_tab_item_right_3, titleRes, iconRes, click)
        }
        rightTabItemThree?.setOnClickListener(click)
        titleRes?.also { rightTabItemThree?.setText(titleRes) }
        iconRes?.also { rightTabItemThree?.setImageResource(iconRes) }
        if (enable) {
            rightTabItemThree?.rootView?.alpha = 1F
        } else {
            rightTabItemThree?.rootView?.alpha = 0.2F
        }
        rightTabItemThree?.setRootVisible(show)
    }

    private var rightTabItemFour: ItemViewHolder? = null

    private fun configureRightTabItemFour(show: Boolean, titleRes: Int? = null,
            iconRes: Int? = null, enable: Boolean = true, click: View.OnClickListener? = null) {
        if (rightTabItemFour == null) {
            rightTabItemFour = ItemViewHolder.Factory.createFromExisting(this, R.id.bottom_tab_item_right_4, titleRes, iconRes, click)
        }
        rightTabItemFour?.setOnClickListener(click)
        titleRes?.also { rightTabItemFour?.setText(titleRes) }
        iconRes?.also { rightTabItemFour?.setImageResource(iconRes) }
        if (enable) {
            rightTabItemFour?.rootView?.alpha = 1F
        } else {
            rightTabItemFour?.rootView?.alpha = 0.2F
        }
        rightTabItemFour?.setRootVisible(show)
    }

    // The layout has six right tabs; five and six are only ever hidden, so only visibility is set.
    private var rightTabItemFive: ItemViewHolder? = null
    private var rightTabItemSix: ItemViewHolder? = null

    private fun configureRightTabItemFive(show: Boolean) {
        if (rightTabItemFive == null) {
            rightTabItemFive = ItemViewHolder.Factory.createFromExisting(this, R.id.bottom_tab_item_right_5, null, null, null)
        }
        rightTabItemFive?.setRootVisible(show)
    }

    private fun configureRightTabItemSix(show: Boolean) {
        if (rightTabItemSix == null) {
            rightTabItemSix = ItemViewHolder.Factory.createFromExisting(this, R.id.bottom_tab_item_right_6, null, null, null)
        }
        rightTabItemSix?.setRootVisible(show)
    }

    /**
     * Replaces the song of the current state's effect group, not of the group a panel was opened
     * for, and records the change as a replace action. A null songInfo only refreshes the UI.
     */
    private fun attachMusic(songInfo: SongInfo?, songPath: String?) {
        val editEffectGroup = mVideoEditorManager.currentState().effectGroup()
        if (songInfo != null) { // Music change
            // This is read before setSongInfo so oldValue keeps the old song for undo and newValue
            // the new one. It may be null when the group had no song.
            val before: SongInfo? = editEffectGroup?.songInfo
            // The play offset goes back to 0 so the new song starts from its beginning; this reset
            // is not part of the recorded action.
            editEffectGroup?.setPlayOffset(0)
            editEffectGroup?.setSongInfo(songInfo)
            val action = PayloadAction(editEffectGroup)
            action.type = ActionType.TYPE_REPLACE
            action.oldValue = before
            action.newValue = songInfo
            onAction(action)
        }
        // Stops any preview of the group, then reopens its panel in compact layout and redraws
        // frame 0.
        updatePlayPauseIcon(false, editEffectGroup)
        showMusicPanel(true, editEffectGroup, true)
        mVideoEditorManager.renderFrame(0L, mCustomGestureFrameLayout, true)
    }

    /**
     * Switches the preview theme and, unless the call replays the history, records the old and new
     * (item, plugin) pairs; onActionApplied replays them with fromHistory true.
     */
    private fun applyTheme(item: OnlineItem? = null, themePlugin: IThemePlugin? = null,
            fromHistory: Boolean = false) {
        mVideoEditorManager.attachGesture(mCustomGestureFrameLayout)
        mVideoEditorManager.detachGesture(mCustomGestureFrameLayout)
        // The previous pair is read before the fields change, so inputs hold the old theme and
        // outputs the new one.
        val previousItem = currentItemBean
        val previousPlugin = currentThemePlugin
        currentItemBean = item
        currentThemePlugin = themePlugin
        // Changes replayed from the history are not recorded again
        if (!fromHistory) {
            val action = MultiListAction()
            action.type = ActionType.TYPE_THEME
            action.outputs = arrayListOf<Any?>(currentItemBean, currentThemePlugin)
            action.inputs = arrayListOf<Any?>(previousItem, previousPlugin)
            onAction(action)
        }
        // Both null removes the theme synchronously.
        if (item == null && themePlugin == null) {
            mVideoEditorManager.setThemePlugin(null)
            refreshEditState()
        } else {
            toggleLoading(true)
            // The old plugin is cleared at once, so the preview shows no theme while the new one
            // loads.
            mVideoEditorManager.setThemePlugin(null)
            refreshEditState()
            val onThemeReady = {
                runOnUiThread {
                    // Skips the switch when another theme was chosen in the meantime; loading is
                    // hidden either way.
                    if (currentItemBean == item && currentThemePlugin == themePlugin) {
                        mVideoEditorManager.setThemePlugin(themePlugin)
                        refreshEditState()
                    }
                    toggleLoading(false)
                }
            }
            // Runs on TaskRunner's background thread with no delay.
            TaskRunner.execute(Runnable {
                // An online theme still has to load its plugin file: ThemeApplyRunnable loads it and
                // switches on the main thread. A plugin theme is ready as it is.
                if (item != null) ThemeApplyRunnable(item, ThemeLoadCallback(this, item, themePlugin), themePlugin).run() else onThemeReady()
            }, 0L, TaskRunner.THREAD_BACKGROUND)
        }
    }



    private var highlightedStyleItem: ItemViewHolder? = null
    private var transitionItems: ArrayList<ItemViewHolder> = ArrayList()




    /**
     * The positive button opens this package's store page.
     */
    private fun showUnsupportedDialog() {
        val okListener = {
            StoreUtils.openStorePage(packageName)
        }
        AlertDialogs.show(this,
                R.string.video_edit_dialog_exit_editor_tips,
                R.string.video_edit_dialog_theme_not_support_desc,
                R.string.video_edit_dialog_theme_not_support_cancel,
                R.string.video_edit_dialog_theme_not_support_upgrade,
                okListener)
    }

    // Frames the item matching the given selection; falls back to the first item when none is framed.
    private fun applyThemeSelection(onlineItem: OnlineItem? = null, plugin: IThemePlugin? = null, keepCurrent: Boolean = false) {
        // keepCurrent skips the matching pass. showBottomThemes passes it after laying out the
        // list, so only the fallback below can move the frame.
        if (!keepCurrent) {
            for ((index, item) in allItems.withIndex()) {
                val itemOnline = item.tag as? OnlineItem
                val itemPlugin = item.tag as? IThemePlugin
                // A match needs both tag casts to equal the arguments and enabled to be false, so
                // placeholders (enabled true) never match. Example: a plugin item has tag plugin,
                // giving (null, plugin) and matching applyThemeSelection(null, plugin); the
                // original item, with a null tag, matches (null, null).
                if (itemOnline == onlineItem && itemPlugin == plugin && !item.enabled) {
                    item.setRootBackgroundResource(R.drawable.video_edit_rectangle_frame)
                    // The first item never shows its edit layout
                    if (index == 0) {
                        (item.rootView?.findViewById<View>(R.id.edit_layout) as? ViewGroup)
                                ?.visibility = View.GONE
                    } else {
                        (item.rootView?.findViewById<View>(R.id.edit_layout) as? ViewGroup)
                                ?.visibility = View.VISIBLE
                    }
                    // If several items match, the last one in allItems becomes selectedThemeItem.
                    selectedThemeItem = item
                } else {
                    item.setRootBackgroundResource(null)
                    (item.rootView?.findViewById<View>(R.id.edit_layout) as? ViewGroup)
                            ?.visibility = View.GONE
                }
            }
        }
        // Runs when no item has become selectedThemeItem, either here or earlier; it then frames only the
        // first item and hides every edit layout.
        if (selectedThemeItem == null) {
            // Reached only with no selection at all; index 0, the original item, then gets the
            // frame.
            for ((index, item) in allItems.withIndex()) {
                (item.rootView?.findViewById<View>(R.id.edit_layout) as? ViewGroup)
                        ?.visibility = View.GONE
                if (index == 0) {
                    item.setRootBackgroundResource(R.drawable.video_edit_rectangle_frame)
                    selectedThemeItem = item
                } else {
                    item.setRootBackgroundResource(null)
                }
            }
        }
    }

    /**
     * Highlights the transition item whose cut type equals styleType, falling back to the theme's
     * transitionStyle type and then to "0".
     */
    private fun highlightStyleItem(styleType: String?) {
        val resolvedType = styleType ?: mVideoEditorManager.themeEffect().transitionStyle?.styleType
        val selectedType = resolvedType ?: "0"
        // The previous highlight goes back to black before a new one is chosen.
        highlightedStyleItem?.rootView?.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.black, null))
        // Items are tagged with CutTo in showBottomFun; cut types compare as strings.
        val selected = transitionItems.firstOrNull { (it.tag as? CutTo)?.cutType == selectedType }
        // If no item has that cut type, nothing is highlighted, but highlightedStyleItem still refers
        // to the old item.
        if (selected != null) {
            selected.rootView?.setBackgroundColor(ResourcesCompat.getColor(resources,
                    R.color.video_edit_bottom_selected_background_color, null))
            highlightedStyleItem = selected
        }
    }





	/**
	 * Second-bar view for intro or outro texts, created once and reused.
	 */
	private var themeEditBar: ItemViewHolder? = null
	/**
	 * Which theme part showBottomFun edits: 1 head (intro), 2 transition style, 3 tail (outro), as
	 * the when blocks map them; null when the editor is closed.
	 */
	private var themeEditFunType: Int? = null
	/**
	 * Text view refreshed when the text input dialog confirms.
	 */
	private var editingThemeText: TextView? = null




	/**
	 * Opens the editor for one theme part. funType 1 and 3 show the part's texts in the second bar
	 * and an enable switch in the row; 2 lists the built-in transitions. Closing clears the edit
	 * state and returns to the theme tabs.
	 */
	private fun showBottomFun(show: Boolean, funType: Int?, transitionBean: TransitionBean? = null) {

		// The second bar starts empty and hidden; only a part with texts shows it again.
		mBottomFunSecondLayout.removeAllViews()
		setBottomBarSecondVisible(false)
		if (show) {
			this.themeEditFunType = funType

			// One object handles both the clicks and the text dialog's result.
			val textEditListener = object : View.OnClickListener, TextInputShade.TextInputListener {

				override fun onCancel() {
				}

				override fun onConfirm(text: String, tag: Any?) {
					// The tag is the text index, 0 or 1, given to TextInputShade.show below.
					val index = tag as? Int ?: return
					// The bean is looked up again from themeEditFunType at confirm time.
					val bean = when (themeEditFunType) {
						1 -> mVideoEditorManager.themeEffect().head?.textBean as? IDynamicTextBean
						3 -> mVideoEditorManager.themeEffect().tail?.textBean as? IDynamicTextBean
						2 -> mVideoEditorManager.themeEffect().transitionStyle?.textBean as? IDynamicTextBean
						else -> null
					}
					if (bean != null) {
						// The text goes straight into the bean; it is not recorded in the history
						// and no refresh runs here.
						bean.texts?.set(index, text)
						editingThemeText?.text = text
					}
				}

				override fun onClick(v: View?) {
					if (v == null) {
						return
					}
					val item = v.tag as? ItemViewHolder
					// A click on the item held in backTabItem closes the panel instead of editing.
					if (item == backTabItem) {
						showBottomFun(false, null)
						return
					}

					when (v.id) {
						// The edit buttons are tagged with themeEditBar, whose tag is the bean, so
						// item.tag yields the texts to edit.
						R.id.theme_text_edit1 -> {
							editingThemeText = item?.findView(R.id.theme_text1) as TextView?
							val bean = item?.tag as? IDynamicTextBean
							if (bean != null) {
								// An empty text is offered when the list has no entry at that
								// index.
								TextInputShade().show(this@VideoEditorActivity, bean.texts?.getOrNull(0) ?: "", this, 0)
							}
						}
						R.id.theme_text_edit2 -> {
							editingThemeText = item?.findView(R.id.theme_text2) as TextView?
							val bean = item?.tag as? IDynamicTextBean
							if (bean != null) {
								// Index 1 is offered only when the list has two texts, since the
								// button is hidden otherwise.
								TextInputShade().show(this@VideoEditorActivity, bean.texts?.getOrNull(1) ?: "", this, 1)
							}
						}
						R.id.switch_view -> {
							// The switch is toggled first and then read. This case uses the
							// function's funType parameter, unlike onConfirm, and the toggle is
							// not recorded in the history.
							var check = v as SettingCheck
							check.setCheck(!check.isChecked())
							when (funType) {
								1 -> {
									mVideoEditorManager.themeEffect().headEnabled = check.isChecked()
									refreshEditState()
								}
								3 -> {
									mVideoEditorManager.themeEffect().tailEnabled = check.isChecked()
									refreshEditState()
								}
								2 -> {
									mVideoEditorManager.themeEffect().transitionStyleEnabled = check.isChecked()
									refreshEditState()
								}
							}
						}
					}
				}

			}

			// -1 marks "no title"; funType 2 leaves enableTitle at -1 and so takes the transition
			// branch below.
			var themeTitle = -1
			var enableTitle = -1
			var isEnable = false
			var bean: IDynamicTextBean? = null
			when (funType) {
				1 -> {
					isEnable = mVideoEditorManager.themeEffect().headEnabled
					bean = mVideoEditorManager.themeEffect().head?.textBean as? IDynamicTextBean
					themeTitle = R.string.video_edit_bottom_theme_edit_title_intro
					enableTitle = R.string.video_edit_bottom_theme_edit_enable_intro
				}
				3 -> {
					isEnable = mVideoEditorManager.themeEffect().tailEnabled
					bean = mVideoEditorManager.themeEffect().tail?.textBean as? IDynamicTextBean
					themeTitle = R.string.video_edit_bottom_theme_edit_title_outro
					enableTitle = R.string.video_edit_bottom_theme_edit_enable_outro
				}
			}

			if (bean != null) {
				val texts = bean.texts
				// A non-empty list is required, because texts[0] is read unconditionally below.
				if (texts != null && texts.isNotEmpty()) {
					setBottomBarSecondVisible(true)
					// Created once; later calls refill the same view.
					if (themeEditBar == null) {
						themeEditBar = ItemViewHolder.Factory
								.createFromLayout(this, R.layout.edit_bottom_item_theme_edit_view)
					}

					themeEditBar!!.tag = bean

					// The bar takes the full screen width and its scrolling is turned off.
					val layoutParams = LinearLayout.LayoutParams(DeviceUtils.getScreenWidth(), LinearLayout.LayoutParams.MATCH_PARENT)
					mBottomFunSecondLayout.addView(themeEditBar!!.rootView, layoutParams)
					mBottomFunSecondScrollView.setScrollable(false)
					(themeEditBar!!.findView(R.id.title) as TextView?)?.apply {
						setText(themeTitle)
					}

					(themeEditBar!!.findView(R.id.theme_text1) as TextView?)?.apply {
						visibility = View.VISIBLE
						text = texts[0]
					}

					(themeEditBar!!.findView(R.id.theme_text_edit1) as ImageView?)?.apply {
						visibility = View.VISIBLE
						setOnClickListener(textEditListener)
						tag = themeEditBar
					}
					(themeEditBar!!.findView(R.id.theme_text2) as TextView?)?.apply {
						if (texts.size > 1) {
							visibility = View.VISIBLE
							text = texts[1]
						} else {
							visibility = View.GONE
						}
					}
					(themeEditBar!!.findView(R.id.theme_text_edit2) as ImageView?)?.apply {
						if (texts.size > 1) {
							visibility = View.VISIBLE
							setOnClickListener(textEditListener)
							tag = themeEditBar
						} else {
							visibility = View.GONE
						}
					}

					// The height is set after setBottomBarSecondVisible, which resets it to 70 dp:
					// 140 dp for two texts, 90 dp for one.
					val containerParams = mBottomBarSecondContainer.layoutParams
					if (texts.size > 1) {
						containerParams.height = DeviceUtils.dp2px(140f)
					} else {
						containerParams.height = DeviceUtils.dp2px(90f)
					}
					mBottomBarSecondContainer.layoutParams = containerParams
				}
			}

			// showEditTabs(false) hides the theme tabs and lays the theme list into the row; the
			// items laid out below then replace that row content.
			showEditTabs(false)
			setupBackTab(show, textEditListener)
			if (enableTitle != -1) {
				// A new switch item is inflated on every call rather than cached.
				val item = ItemViewHolder.Factory.createFromLayout(
						this,
						R.layout.edit_bottom_item_theme_enable_view
				)
				(item.findView(R.id.title) as TextView?)?.setText(enableTitle)
				(item.findView(R.id.switch_view) as SettingCheck?)?.apply {
					setOnClickListener(textEditListener)
					tag = item
					setCheck(isEnable)
				}
				// An itemWidth of -1 equals MATCH_PARENT for holders without params.
				layoutBottomSecondItems(arrayListOf(item), Gravity.END, -1)
			} else if (funType == 2) {
				// Rebuilt on every open; each item gets a CutTo with its own style type and the
				// transitionBean from this call.
				transitionItems.clear()
				val itemWidth = ResourceUtils.getDimension(R.dimen.video_edit_bottom_theme_item_width).toInt()
				val itemHeight = ResourceUtils.getDimension(R.dimen.video_edit_bottom_theme_item_height).toInt()
				val itemMargin = ResourceUtils.getDimension(R.dimen.video_edit_bottom_theme_item_margin).toInt()
				BuiltinTransitions.transitions.values.forEach { bean ->
					val listener = View.OnClickListener { view ->
						val item = view.tag as? ItemViewHolder
						if (item != null) {
							val cutTo = item.tag as? CutTo
							val cutToType = cutTo?.cutType ?: ""
							val effect = cutTo?.effectBean
							// The manager call runs in doInBackground, between onPreExecute
							// showing the loading view and onPostExecute hiding it, refreshing and
							// moving the highlight. Without an effect bean only the cut type is
							// set.
							object : AsyncTask<Unit, Unit, Unit>() {

								override fun onPreExecute() {
									super.onPreExecute()
									toggleLoading(true)
								}

								override fun doInBackground(vararg params: Unit) {
									if (effect == null) {
										mVideoEditorManager.setTransition(cutToType)
									} else {
										mVideoEditorManager.setEffectTransition(effect, cutToType, false)
									}
								}

								override fun onPostExecute(result: Unit) {
									super.onPostExecute(result)
									toggleLoading(false)
									refreshEditState()
									highlightStyleItem(cutToType)
								}
							}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
						}
					}

					val item = ItemViewHolder.Factory.createFromLayout(
							this, R.layout.edit_bottom_item_view, bean.textResId,
							bean.iconResId, listener)
					//新style  转场库数据  放置的
					item.tag = CutTo(bean.styleType, transitionBean)
					// Fixed size and margins are set here so layoutBottomSecondItems keeps them.
					val params = LinearLayout.LayoutParams(itemWidth, itemHeight).apply {
						gravity = Gravity.CENTER
						leftMargin = itemMargin
						rightMargin = itemMargin
					}
					item.rootView?.layoutParams = params
					transitionItems.add(item)
				}
				layoutBottomSecondItems(transitionItems, Gravity.START, -1)

				// The style to highlight comes from the passed transition, then the theme's
				// transitionStyle, then its transition.
				val style = transitionBean?.style?.styleType
						?: mVideoEditorManager.themeEffect().transitionStyle?.styleType
						?: mVideoEditorManager.themeEffect().transition?.styleType
				//判断当前特效对应的按钮高亮
				highlightStyleItem(style)
			}

			// The main row stays locked while a part editor is open.
			mBottomHorizontalScrollView.setScrollable(false)
		} else {
			// Closing resets the part being edited and reopens the theme tabs.
			editingThemeText = null
			themeEditFunType = null
			setBottomBarSecondVisible(false)
			setupBackTab(false)
			showEditTabs(true)
		}
	}



    /**
     * Theme list: index 0 is the original item (no theme), then the plugins, then the online items
     * or three placeholders.
     */
    private var allItems: ArrayList<ItemViewHolder> = ArrayList()

    /**
     * Reset to 1 on a rebuild and raised for every plugin, every online item marked new and every
     * finished download.
     */
    private var funIndex = 0

  
    /**
     * Theme tabs mode: the row is cleared and the back tab plus four right tabs (intro, cut-to,
     * outro, music) appear. Each tab's enable flag only sets alpha, so a dimmed tab still answers
     * clicks. show false returns to the theme list.
     */
    private fun showEditTabs(show: Boolean) {
        if (show) {
            val onClickListener = View.OnClickListener {
                // The tag must be a ItemViewHolder; the unchecked cast throws for any other or
                // null tag.
                when (it.tag as ItemViewHolder) {
                   // The back tab returns to the theme list.
                   backTabItem-> {
                        showEditTabs(false)
                    }
                   rightTabItem1-> {
                        // Opens the theme music group's panel in compact layout, whose back tab
                        // returns here.
                        showMusicPanel(true, mVideoEditorManager.themeEffect().music, true)

                    }
                    rightTabItemTwo -> {
                        showBottomFun(true,3)
                    }
                    rightTabItemThree    -> showBottomFun(true,2)
                    rightTabItemFour -> showBottomFun(true,1)
                }
            }
            // showBottomThemes(false) runs initBottomItems, which lays out the main items and
            // hides the right tabs; the empty list then clears the row before the tabs are shown
            // again.
            showBottomThemes(false)
            layoutBottomSecondItems(ArrayList<ItemViewHolder>(), Gravity.START)

            setupBackTab(show, onClickListener)
            val themeEffect = mVideoEditorManager.themeEffect()
            with(themeEffect){
                // Intro needs a head, cut-to a transition style, outro a tail, and music is dimmed
                // unless there is a transition style.
                configureRightTabItemFour(show, R.string.video_edit_bottom_theme_item_intro, R.drawable.icon_edit_intro, head!=null, onClickListener)
                configureRightTabItemThree(show, R.string.video_edit_bottom_theme_item_cut_to, R.drawable.icon_edit_transfer, transitionStyle!=null, onClickListener)
                configureRightTabItemTwo(show, R.string.video_edit_bottom_theme_item_outro, R.drawable.icon_edit_outro, tail!=null, onClickListener)
                setupRightTab1(show, R.string.video_edit_bottom_theme_item_music, R.drawable.icon_edit_music, transitionStyle!=null, onClickListener)
             }

        } else {
            // Hides the tabs this mode used, then shows the theme list.
            setupLeftTab2(false)
            setupRightTab1(false)
            configureRightTabItemTwo(false)
            configureRightTabItemThree(false)
            showBottomThemes(true)
        }
    }
    /**
     * Shows the theme list in the main row, rebuilding it only when needed; show false goes back
     * to the main items. themeBarShown follows show, so late online data or downloads only touch a
     * visible list.
     */
    private fun showBottomThemes(show: Boolean) {

        if (show) {
            val pluginInfo: List<IThemePlugin> = OverlayManager.getThemePlugins()

            val onlineInfo: ArrayList<OnlineItem> = OverlayManager.getOnlineItems()

            var changed = false
            // Items still enabled are placeholders; see the placeholder loop.
            val enableItems: List<ItemViewHolder> = allItems.filter { it.enabled }
            // Rebuild when the item count no longer matches, or when placeholders are still shown although online items arrived
            if (onlineInfo.size + pluginInfo.size + 1 != allItems.size
                    || (enableItems.isNotEmpty() && onlineInfo.isNotEmpty())) {
                changed = true
            }


            // Example: 2 plugins and 3 online items expect 6 items. With neither, and online data
            // not ready, 1 item is expected but the original plus 3 placeholders gives 4, so the
            // list is rebuilt on every show until data arrives.
            if (changed) {
                allItems.clear()

                // Shared click handler: a second click on the selected theme opens the theme tabs,
                // a plugin is applied at once, an online theme not yet downloaded is downloaded
                // first, and a downloaded one is applied.
                val onClickListener = View.OnClickListener { (it.tag as? ItemViewHolder)?.apply {
                            val itemInfo = tag as? OnlineItem
                            val itemPlugin = tag as? IThemePlugin
                            // The original item has no tag, so clicking it again while it is
                            // selected does nothing.
                            if (selectedThemeItem == this) {
                                if (itemInfo != null || itemPlugin != null) {
                                    showEditTabs(true)
                                }
                                return@OnClickListener
                            }
                            if (itemPlugin != null) {
                                applyThemeSelection(null, itemPlugin)
                                applyTheme(null, itemPlugin)
                                return@OnClickListener
                            }
                            if(  itemInfo != null && !OverlayManager.isDownloaded(itemInfo)){
                                // The callbacks update this holder's own progress views.
                                val listener = object : DownloadListener {

                                    override fun onStart() {
                                        circleProgressBar?.setMaxProgress(100)
                                        circleProgressBar?.progress = (0)
                                    }

                                    override fun onFinish() {
                                        // Only a download that OverlayManager now reports as
                                        // downloaded changes the item; otherwise the progress
                                        // views stay as they are.
                                        if (OverlayManager.isDownloaded(itemInfo)) {

                                            circleProgressBarContainer?.visibility = View.GONE
                                            downloadView?.visibility = View.GONE
                                            maskView?.visibility = View.GONE
                                            // Move the downloaded theme right behind the original item
                                            allItems.remove(this@apply)
                                            allItems.add(1, this@apply)

                                            // The list is laid out again only while the theme bar
                                            // is shown; initBottomItems clears themeBarShown, so a
                                            // download ending after the user left does not take
                                            // over the row.
                                            funIndex++
                                            if (themeBarShown) {
                                                layoutBottomSecondItems(allItems, Gravity.START)
                                            }
                                            ToastUtils.show(itemInfo.name + " " + getString(R.string.download_finish_tips))

                                            // A finished download selects and applies its theme
                                            // right away.
                                            applyThemeSelection(itemInfo)
                                            applyTheme(itemInfo)


                                        }
                                    }

                                    override fun onProgress(progress: Int) {
                                        progressText?.text=(progress.toString())
                                        circleProgressBar?.progress = (progress)
                                    }

                                    override fun onError() {
                                        downloadView?.visibility = View.VISIBLE
                                        if (itemInfo.isPremium) crownView?.visibility = View.VISIBLE
                                        circleProgressBarContainer?.visibility = View.GONE
                                        maskView?.visibility = View.GONE
                                    }
                                }
                                // Until a callback runs, the progress ring and mask replace the
                                // download icon.
                                circleProgressBarContainer?.visibility = View.VISIBLE
                                maskView?.visibility = View.VISIBLE
                                downloadView?.visibility = View.GONE
                                OverlayManager.download(itemInfo, listener)

                                return@OnClickListener
                            }

                            applyThemeSelection(itemInfo)
                            applyTheme(itemInfo)

                    }
                }
                // Every theme item gets the same size and margin.
                val layoutParamsW = ResUtils.getDimension(R.dimen.video_edit_bottom_theme_item_width).toInt()
                val layoutParamsH = ResUtils.getDimension(R.dimen.video_edit_bottom_theme_item_height).toInt()
                val itemMargin = ResUtils.getDimension(R.dimen.video_edit_bottom_theme_item_margin).toInt()
                // Every item gets bold text, the fixed size and margins, and the shared listener;
                // its tag stays null until a caller sets one.
                fun createItem(): ItemViewHolder {
                    ItemViewHolder.Factory.createFromLayout(this, R.layout.edit_bottom_item_theme_view,
                     null,null,onClickListener).apply {
                        tag = null
                        textView?.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                        rootView?.layoutParams = LinearLayout.LayoutParams(layoutParamsW, layoutParamsH).apply {
                            gravity = Gravity.CENTER
                            leftMargin = itemMargin
                            rightMargin = itemMargin
                        }

                        return this
                    }
                }
                // Counting restarts with the rebuilt list.
                funIndex = 1
                //OriginalItem
                createItem().apply {
                    // The original item keeps a null tag, so it matches the (null, null)
                    // selection, and a click on it removes any theme.
                    this.textView?.visibility = View.VISIBLE
                    this.setImageResource(R.drawable.icon_edit_size_original)
                    this.setScaleType(ImageView.ScaleType.CENTER_INSIDE)
                    this.setImageBackgroundResource(R.drawable.shape_main_theme_select_none)
                    rootView?.findViewById<ViewGroup>(R.id.edit_layout)?.visibility = View.GONE
                    this.tag = null
                    allItems.add(this)
                }
                //ThemePlugin
                for (plugin in pluginInfo) {
                    // Plugins show their own icon, and a crown when needBuy is true.
                    createItem().apply {
                        this.textView?.visibility = View.GONE
                        this.tag = plugin
                        this.imageView?.setImageDrawable(plugin.getSmallIcon())
                        if (plugin.needBuy()) this.crownView?.visibility = View.VISIBLE
                        else this.crownView?.visibility = View.GONE
                        funIndex++
                        allItems.add(this)
                    }
                }
                //OnlineItem
                if(onlineInfo.size==0&& !OnlineDataManager.getInstance().isReady()){
                    // Online themes are not loaded yet: show tinted placeholder items
                    val color = resources.getColor(R.color.video_edit_bottom_placeholder_background_color)
                    val drawable = resources.getDrawable(R.drawable.icon_edit_theme)

                    // Three items. enabled true marks them as placeholders: they never match a
                    // selection, they trigger a rebuild once online items exist, and they get no
                    // click listener.
                    for (i in 0..2) {
                        createItem().apply {
                            // After the first call, mutate on the same drawable returns the same
                            // instance, so all three placeholders share one tinted drawable.
                            val img = drawable.mutate()
                            img.setColorFilter(color, PorterDuff.Mode.SRC_IN)

                            this.setImageDrawable(img)
                            this.setScaleType(ImageView.ScaleType.CENTER_INSIDE)
                            this.setImageBackgroundColor(color)
                            this.tag = null
                            enabled=true
                            setOnClickListener(null)
                            this.setNewFlagView(null)
                            rootView?.findViewById<ViewGroup>(R.id.edit_layout)?.visibility = View.GONE
                            allItems.add(this)
                        }
                    }

                } else {

                    // Online items show the download icon and mask until downloaded, and a crown
                    // when premium.
                    for (onlineItem in onlineInfo) {
                        createItem().apply {
                            this.tag = onlineItem
                            if (onlineItem.isNew) {
                                funIndex++
                            }
                            AppCleaner.loadImage(onlineItem.iconUrl, R.drawable.icon_album_default, this.imageView)
                            if (OverlayManager.isDownloaded(onlineItem)) {
                                downloadView?.visibility = View.GONE
                                maskView?.visibility = View.GONE
                            } else {
                                downloadView?.visibility = View.VISIBLE
                                maskView?.visibility = View.VISIBLE
                            }
                            if (onlineItem.isPremium) crownView?.visibility = View.VISIBLE
                            else crownView?.visibility = View.GONE

                            allItems.add(this)
                        }
                    }
                }


            }
            // keepCurrent keeps the framed item from before the rebuild decision.
            applyThemeSelection(null, null, true)
 // The back tab keeps the activity as listener, so it returns to the main items through onClick.
 setupBackTab(show)

            layoutBottomSecondItems(allItems, Gravity.START)
        } else {

            initBottomItems()
        }

        // initBottomItems also clears this flag; onOnlineDataLoaded refreshes the list only while
        // it is true.
        themeBarShown = show
    }




    /**
     * First entry of the music list; it opens the device music picker.
     */
    private var localMusicItem: ItemViewHolder? = null
    /**
     * Music list order: the local entry, the theme audio styles, the ready songs, then the songs
     * still to download.
     */
    private var musicListItems: ArrayList<ItemViewHolder> = ArrayList()
    /**
     * Number of ready songs after the audio styles; a finished download swaps into the slot right
     * after them.
     */
    private var readySongCount = 0
    // Whether the music list row is showing; a finished download re-lays it out only then.
    private var musicListShown = false

    /**
     * 显示或隐藏底部音乐列表
     */
    private fun showBottomMusicList(
        show: Boolean,
        merge: Boolean = false,
        group: EffectGroup? = null,
        compactLayout: Boolean = false
    ) {
        // The click handlers below capture this call's merge, group and compactLayout values, so they
        // are rebound on every show rather than kept from an earlier call.
        if (show) {
            // Handles the local entry and the back tab; song entries use onItemClickListener
            // below.
            val onClickListener = View.OnClickListener { view ->
                val id = view.id
                if (localMusicItem != null && id == localMusicItem!!.rootId) {
                    updatePlayPauseIcon(false, group)
                    var extras: Bundle? = null
                    // In merge mode the group's id goes in under "replace_effect_id", the key
                    // onActivityResult reads from the result's extra_info bundle; without it the
                    // result is added as a new music effect.
                    if (merge && group != null) {
                        extras = Bundle()
                        extras.putInt("replace_effect_id", group.effectId)
                    }
                    // 10002 is the request code onActivityResult matches for a picked song.
                    LocalMusicActivity.start(this@VideoEditorActivity, 10002, extras)
                } else if (backTabItem != null && id == backTabItem!!.rootId) {
                    if (merge) {
                        // Reads as (group != null && group.isApplied) || compactLayout, so compactLayout alone
                        // closes the list even when group is null.
                        if (group != null && group.isApplied || compactLayout) {
                            showBottomMusicList(false)
                        } else {
                            // Otherwise the group's panel reopens instead of leaving the list.
                            showMusicPanel(true, group, false)
                        }
                    } else {
                        showBottomMusicList(false)
                    }
                }
            }
            localMusicItem?.setOnClickListener(onClickListener)

            val musicTextColor = ResourcesCompat.getColor(
                resources,
                R.color.video_edit_bottom_online_music_text_color, null
            )
            val onlineItemMusicWidth = ResourceUtils.getDimension(R.dimen.video_edit_bottom_item_music_online_width).toInt()
            val onlineItemMusicMargin = ResourceUtils.getDimension(R.dimen.video_edit_bottom_item_music_online_margin).toInt()
            val typeface = Typeface.defaultFromStyle(Typeface.BOLD)
            // Builds a square item, width by width, with centered gravity and side margins, so
            // layoutBottomSecondItems keeps these params.
            val onlineBottomMusicVHCreator: () -> ItemViewHolder = {
                val holder = ItemViewHolder.Factory.createFromLayout(
                    this@VideoEditorActivity, R.layout.edit_bottom_item_music_online_view, null, null, null
                )
                holder.textView?.setTextColor(musicTextColor)
                holder.textView?.typeface = typeface
                val layoutParams = LinearLayout.LayoutParams(onlineItemMusicWidth, onlineItemMusicWidth)
                layoutParams.gravity = Gravity.CENTER
                layoutParams.leftMargin = onlineItemMusicMargin
                layoutParams.rightMargin = onlineItemMusicMargin
                holder.rootView?.layoutParams = layoutParams
                holder
            }

            // The holder's tag decides the source: a String is used as a path, an AudioStyle plays
            // from its cache path, and an OnlineItem is used when ready and downloaded otherwise.
            // merge sends the song into the panel's group through attachMusic; otherwise
            // applyMusicEffect replaces currentMusicEffect or adds a new group.
            val onItemClickListener = View.OnClickListener { view ->
                val holder = view.tag as ItemViewHolder
                val item = holder.tag
                when (item) {
                    is String -> {
                        val songInfo = SongInfo.CREATOR.fromPath(item)
                        if (merge) {
                            attachMusic(songInfo, item)
                        } else {
                            applyMusicEffect(songInfo, currentMusicEffect?.effectId, false, false)
                        }
                    }

                    is AudioStyle -> {
                        // An audio style without a cache path does nothing.
                        item.cachePath?.also { cachePath ->
                            val songInfo = SongInfo.CREATOR.fromPath(cachePath)
                            if (merge) {
                                attachMusic(songInfo, cachePath)
                            } else {
                                applyMusicEffect(songInfo, currentMusicEffect?.effectId, false, false)
                            }
                        }
                    }

                    is OnlineItem -> {
                        // A cached song is used at once, a local one needs its cover file, and
                        // anything else starts a download.
                        if (MusicRepository.isCached(item)) {
                            val songInfo = MusicRepository.toSongInfo(item)
                            if (merge) {
                                val cachePath = MusicRepository.songPath(item)
                                attachMusic(songInfo, cachePath)
                            } else {
                                applyMusicEffect(songInfo, currentMusicEffect?.effectId, false, item.isPremium)
                            }
                        } else if (item.isLocal()) {
                            if (MusicRepository.hasCover(item)) {
                                val songInfo = MusicRepository.toSongInfo(item)
                                if (merge) {
                                    val cachePath = MusicRepository.songPath(item)
                                    attachMusic(songInfo, cachePath)
                                } else {
                                    applyMusicEffect(songInfo, currentMusicEffect?.effectId, false, item.isPremium)
                                }
                            } else {
                                // A local song without its cover file is treated as failed.
                                ToastUtils.show(getString(R.string.download_error_tips))
                            }
                        } else {
                            // download
                            val downloadListener: DownloadListener = object : DownloadListener {
                                override fun onStart() {
                                    holder.circleProgressBar?.setMaxProgress(100)
                                    holder.circleProgressBar?.setProgress(0)
                                }

                                override fun onFinish() {
                                    // hasCover is the readiness test after the download, as it is
                                    // for local songs above.
                                    if (MusicRepository.hasCover(item)) {
                                        holder.circleProgressBarContainer?.visibility = View.GONE
                                        holder.downloadView?.visibility = View.GONE
                                        holder.maskView?.visibility = View.GONE
                                        holder.crownView?.visibility = View.VISIBLE
                                        // The holder must still be in musicListItems here; indexOf
                                        // returns -1 otherwise and the swap would throw.
                                        val holderIndex = musicListItems.indexOf(holder)
                                        // Moves the finished holder behind Local, the themes' songs and the ready songs, and the
                                        // increment makes the next finished download land one slot
                                        // later.
                                        Collections.swap(musicListItems, holderIndex, 1 + OverlayRepository.audioStyles().size + readySongCount)
                                        // Example: one local entry, 2 audio styles and 3 ready
                                        // songs give target index 6; this download takes that slot
                                        // and the count becomes 4, so the next finished download
                                        // goes to 7.
                                        readySongCount++
                                        if (musicListShown) {
                                            // Laid out again only while the list is shown, since
                                            // the row may hold another panel by now.
                                            layoutBottomSecondItems(musicListItems, Gravity.START, null, null)
                                        }
                                        ToastUtils.show(item.name + " " + getString(R.string.download_finish_tips))
                                    } else {
                                        ToastUtils.show(getString(R.string.download_error_tips))
                                    }
                                }

                                override fun onProgress(progress: Int) {
                                    holder.progressText?.text = progress.toString()
                                    holder.circleProgressBar?.setProgress(progress)
                                }

                                override fun onError() {
                                    holder.downloadView?.visibility = View.VISIBLE
                                    if (item.isPremium) {
                                        holder.crownView?.visibility = View.VISIBLE
                                    }
                                    holder.circleProgressBarContainer?.visibility = View.GONE
                                    holder.maskView?.visibility = View.GONE
                                }
                            }
                            // The progress container and mask replace the crown and download icon
                            // until onFinish or onError runs.
                            holder.circleProgressBarContainer?.visibility = View.VISIBLE
                            holder.maskView?.visibility = View.VISIBLE
                            holder.crownView?.visibility = View.GONE
                            holder.downloadView?.visibility = View.GONE
                            MusicRepository.download(item, downloadListener)
                        }
                    }
                }
            }

            // Example: 2 audio styles, 1 local song and 4 online songs give 8 entries; the holders
            // are rebuilt only when the cached list size differs from that total.
            val audioStyleItemCount = OverlayRepository.audioStyles().size
            val localItemCount = MusicRepository.localItems.size
            val onlineItemCount = MusicRepository.onlineItems.size
            val totalItemCount = 1 + audioStyleItemCount + localItemCount + onlineItemCount
            if (musicListItems.size != totalItemCount) {
                musicListItems.clear()
                // The count restarts with the list; the loops below add its holders again.
                readySongCount = 0
                // The local entry is rebuilt with this call's onClickListener.
                localMusicItem = ItemViewHolder.Factory.createFromLayout(
                        this@VideoEditorActivity, R.layout.edit_bottom_item_view,
                        R.string.video_edit_bottom_item_music_local,
                        R.drawable.icon_edit_music_local, onClickListener
                )

                musicListItems.add(localMusicItem!!)

                for (style in OverlayRepository.audioStyles()) {
                    val holder = onlineBottomMusicVHCreator()
                    holder.tag = style
                    holder.setText(style.name ?: "")
                    holder.setImageResource(R.drawable.icon_album_default)
                    AppCleaner.loadImage(
                            style.smallImgCachePath,
                            holder.imageView
                    )
                    holder.setOnClickListener(onItemClickListener)
                    musicListItems.add(holder)
                }

                // Local songs count as ready.
                for (song in MusicRepository.localItems) {
                    val holder = onlineBottomMusicVHCreator()
                    holder.setText(song.name ?: "")
                    BitmapUtils.loadBitmap(song.coverPath)?.also { bitmap ->
                        holder.setImageBitmap(bitmap)
                    }
                    holder.tag = song.id
                    holder.setOnClickListener(onItemClickListener)

                    musicListItems.add(holder)
                    readySongCount++
                }

                // Ready online songs are added before those needing a download, so the ready
                // entries form one block right after the audio styles, which the swap target in
                // onFinish relies on.
                val downloadItems: MutableList<ItemViewHolder> = ArrayList()
                val loadedItems: MutableList<ItemViewHolder> = ArrayList()
                for (entry in MusicRepository.onlineItems.entries) {
                    val item = entry.value
                    val holder = onlineBottomMusicVHCreator()
                    holder.setText(item.name)
                    holder.tag = item
                    holder.setOnClickListener(onItemClickListener)
                    holder.maskView?.visibility = View.GONE
                    if (item.isPremium) {
                        holder.crownView?.visibility = View.VISIBLE
                    } else {
                        holder.crownView?.visibility = View.GONE
                    }
                    when {
                        // Cached songs use their saved cover.
                        MusicRepository.isCached(item) -> {
                            BitmapFactory.decodeFile(MusicRepository.coverPath(item))?.also { bitmap ->
                                holder.setImageBitmap(bitmap)
                            }
                            loadedItems.add(holder)
                            readySongCount++
                        }

                        // A local song without its cover file still counts as ready here, although
                        // a click on it shows an error.
                        item.isLocal() -> {
                            if (MusicRepository.hasCover(item)) {
                                BitmapFactory.decodeFile(MusicRepository.coverPath(item))?.also { bitmap ->
                                    holder.setImageBitmap(bitmap)
                                }
                            } else {
                                AppCleaner.loadImage(
                                        item.iconUrl,
                                        R.drawable.icon_album_default, holder.imageView
                                )
                            }
                            loadedItems.add(holder)
                            readySongCount++
                        }

                        else -> {
                            // Not yet downloaded: download icon, mask and the remote icon.
                            holder.downloadView?.visibility = View.VISIBLE
                            holder.maskView?.visibility = View.VISIBLE
                            AppCleaner.loadImage(
                                    item.iconUrl,
                                    R.drawable.icon_album_default, holder.imageView
                            )
                            downloadItems.add(holder)
                        }
                    }
                }
                musicListItems.addAll(loadedItems)
                musicListItems.addAll(downloadItems)
            } else {
                // When the list is reused, every entry but the local one gets the new item
                // listener, so clicks use this call's merge and group.
                musicListItems.forEachIndexed { index, item ->
                    if (index > 0) {
                        item.setOnClickListener(onItemClickListener)
                    }
                }
            }
            // The back tab goes through onClickListener, which decides between closing and
            // returning to the group's panel.
            setupBackTab(show, onClickListener)
            layoutBottomSecondItems(musicListItems, Gravity.START, null, null)
            musicListShown = true
        } else {
            initBottomItems()
            musicListShown = false
        }
    }





    /**
     * Music group created or replaced last by applyMusicEffect; the music item opens its panel
     * while it exists and is not editable.
     */
    private var currentMusicEffect: EffectGroup? = null

    private var musicDeleteItem: ItemViewHolder? = null

    private var musicPanelItems = ArrayList<ItemViewHolder>()

    private var musicTrimItem: ItemViewHolder? = null

    /**
     * Group started last by updatePlayPauseIcon; onPause, finish, save and the play button stop
     * its preview.
     */
    private var playingMusicEffect: EffectGroup? = null

    private var volumeItem: ItemViewHolder? = null

    private var primaryItem: ItemViewHolder? = null
    private var secondaryItem: ItemViewHolder? = null

    private var originalSeekBar: CircleSeekBar? = null


    private var changeMusicItem: ItemViewHolder? = null
    private var musicInfoLayout: RelativeLayout? = null

    private var bottomFunContainer: ViewGroup? = null
    private var bottomTitleView: TextView? = null
    private var bottomIconView: ImageView? = null

    /**
     * Music panel for one group: change song, volume, trim (hidden in compact layout) and delete.
     * compactLayout marks the theme-tab route, where closing returns to the theme tabs instead of
     * the main items.
     */
    private fun showMusicPanel(show: Boolean, effectGroup: EffectGroup?, compactLayout: Boolean = false) {
        if (show) {
            val listener = View.OnClickListener { v ->
                val id = v?.id

                when {
                    id == backTabItem?.rootId -> {
                        showMusicPanel(false, effectGroup, compactLayout)
                    }
                    id == changeMusicItem?.rootId -> {
                        showBottomMusicList(true, true, effectGroup, compactLayout)
                    }
                    id == volumeItem?.rootId -> {
                        showVolumePanel(true, effectGroup, compactLayout)
                    }
                    id == musicTrimItem?.rootId -> {
                        showTrimPanel(true, effectGroup)
                    }
                    // Removes the group without a confirmation dialog and goes back to the music
                    // list.
                    id == musicDeleteItem?.rootId -> {
                        if (effectGroup != null) {
                            removeEffect(effectGroup)
                            showMusicPanel(false, null, compactLayout)
                            showBottomMusicList(true, compactLayout = compactLayout)
                        }
                    }
                }
            }

            // The four items are created once; the listener is set again below because it captures
            // this call's group.
            if (musicPanelItems.isEmpty()) {
                changeMusicItem = ItemViewHolder.Factory.createFromLayout(this, R.layout.edit_bottom_item_view, R.string.video_edit_bottom_item_music, R.drawable.icon_edit_music, listener)
                volumeItem = ItemViewHolder.Factory.createFromLayout(this, R.layout.edit_bottom_item_view, R.string.video_edit_bottom_item_music_volume, R.drawable.icon_edit_music_volume, listener)

                musicTrimItem = ItemViewHolder.Factory.createFromLayout(this, R.layout.edit_bottom_item_view, R.string.video_edit_bottom_item_trim, R.drawable.icon_edit_trim, listener)

                musicDeleteItem = ItemViewHolder.Factory.createFromLayout(this, R.layout.edit_bottom_item_view, R.string.video_edit_bottom_item_del, R.drawable.icon_edit_del, listener)

                musicPanelItems.add(changeMusicItem!!)
                musicPanelItems.add(volumeItem!!)
                musicPanelItems.add(musicTrimItem!!)
                musicPanelItems.add(musicDeleteItem!!)
            }

            if (compactLayout) {
                musicTrimItem?.setRootVisibility(View.GONE)
            } else {
                musicTrimItem?.setRootVisibility(View.VISIBLE)
            }

            changeMusicItem?.setOnClickListener(listener)
            volumeItem?.setOnClickListener(listener)
            musicTrimItem?.setOnClickListener(listener)
            musicDeleteItem?.setOnClickListener(listener)

            setupBackTab(show, listener)
            layoutBottomSecondItems(musicPanelItems, Gravity.START)

            // The song title and time show in the second bar above.
            showMusicInfo(true, effectGroup)
        } else {
            showMusicInfo(false, effectGroup)
            if (compactLayout) {
                showEditTabs(true)
            } else {
                initBottomItems()
            }
        }

        // Read by onActionApplied to tell whether the music panels are open.
        audioEditing = show
    }

    // With no explicit state, toggles: pauses when the track is playing, plays otherwise.
    private fun updatePlayPauseIcon(playing: Boolean?, effectGroup: EffectGroup?) {
        // Example: playing false pauses; playing null on a group whose track is playing also
        // pauses. With no group and no state, shouldPlay is true, but nothing plays and only the
        // icon changes.
        val resId: Int
        val shouldPlay = when {
            playing != null -> playing
            effectGroup != null -> {
                val musicTrack = effectGroup.getMusicTrack()
                !(musicTrack != null && musicTrack.isPlaying())
            }
            else -> true
        }

        // Playback resumes from the time range's play position, not from the start. The playing
        // group is kept in playingMusicEffect.
        if (shouldPlay) {
            effectGroup?.play(effectGroup.getTimeRange().getPlayPosition(), null, true)
            resId = R.drawable.icon_edit_music_index_pause
            // Remembered so onPause, finish and save can stop it.
            playingMusicEffect = effectGroup
        } else {
            effectGroup?.pause(null)
            resId = R.drawable.icon_edit_music_index_play
        }

        playPauseIcon?.setImageResource(resId)
    }

    /**
     * Shows the group's title and duration in the second bar with a play/pause button; show false
     * hides the bar and stops the preview. With show true but no group, the bar is only emptied.
     */
    private fun showMusicInfo(show: Boolean, effectGroup: EffectGroup?) {
        mBottomFunSecondLayout.removeAllViews()
        if (show) {
            if (effectGroup != null) {
                setBottomBarSecondVisible(true)

                var layout = musicInfoLayout
                // Inflated once and reused across groups; each call sets a new listener on the
                // group's music track.
                if (layout == null) {
                    layout = layoutInflater.inflate(R.layout.layout_music_info, null) as RelativeLayout
                    musicInfoLayout = layout
                }
                layout.visibility = View.VISIBLE


                val playPause = layout.findViewById<View>(R.id.play_and_pause) as ImageView
                playPauseIcon = playPause
                val title = layout.findViewById<View>(R.id.title) as TextView
                val time = layout.findViewById<View>(R.id.time) as TextView

                val listener = object : MusicTrack.Listener {
                    override fun onLoadStart() {
                    }

                    // When the track ends, the icon goes back to play.
                    override fun onComplete() {
                        updatePlayPauseIcon(false, effectGroup)
                    }

                    override fun onError(err: String) {
                    }

                    override fun onProgress(progress: Int) {
                        // Progress updates the time label.
                        time.text = TimeFormatter.format(progress)
                    }
                }

                effectGroup.getMusicTrack()?.setListener(listener)

                val playPauseListener = object : View.OnClickListener {
                    override fun onClick(view: View) {
                        when (view.id) {
                            R.id.play_and_pause -> {
                                updatePlayPauseIcon(null, effectGroup)
                            }
                        }
                    }
                }

                // The title and time also toggle playback.
                playPause.setOnClickListener(playPauseListener)
                title.setOnClickListener(playPauseListener)
                time.setOnClickListener(playPauseListener)


                title.text = effectGroup.getTitle()
                time.text = TimeFormatter.format(effectGroup.getSongDuration())


                val params = mBottomBarSecondContainer.layoutParams

                // 40 dp, set after setBottomBarSecondVisible, which resets the height to 70 dp.
                params.height = DensityUtils.dp2px(40f)
                mBottomBarSecondContainer.layoutParams = params

                // The layout carries the group it currently shows.
                layout.tag = effectGroup
                val containerParams = LinearLayout.LayoutParams(DensityUtils.getScreenWidth(), LinearLayout.LayoutParams.MATCH_PARENT)
                mBottomFunSecondLayout.addView(layout, containerParams)
            }

        } else {
            setBottomBarSecondVisible(false)
            musicInfoLayout?.let {
                it.visibility = View.GONE
            }
            // Hiding always pauses the group's preview.
            updatePlayPauseIcon(false, effectGroup)
        }
    }

    /**
     * Replaces the main row with two seek bars, one for the original video sound and one for the
     * group's soundtrack; hiding returns to the music panel for the same group.
     */
    private fun showVolumePanel(show: Boolean, effectGroup: EffectGroup?, compactLayout: Boolean = false) {
        if (show) {
            val listener = VolumeSeekListener(effectGroup, compactLayout)

            // The panel view is inflated once and kept.
            if (volumePanelView == null) {
                val group = layoutInflater.inflate(R.layout.layout_music_volume, null) as ViewGroup
                volumePanelView = group

                originalSeekBar = group.findViewById(R.id.seekbar_original)
                soundtrackSeekBar = group.findViewById(R.id.seekbar_soundtrack)
                originalSeekBar?.setOnSeekBarChangeListener(listener)
                soundtrackSeekBar?.setOnSeekBarChangeListener(listener)

                originalTextView = group.findViewById(R.id.textview_original)
                soundtrackTextView = group.findViewById(R.id.textview_soundtrack)

                val margin = ResourceUtils.getDimension(R.dimen.video_edit_bottom_text_font_opacity_margin)
                // Example: a 1080 px screen, 30 px margins and a 160 px back tab give 1080 - 60 -
                // 160 = 860 px.
                val itemWidth: Float = DensityUtils.getScreenWidth() - margin * 2 - secondBtnWidth
                group.layoutParams = LinearLayout.LayoutParams(itemWidth.toInt(), LinearLayout.LayoutParams.WRAP_CONTENT)
            }

            // The bars start from the manager's original volume and the group's volume, or the
            // default without a group.
            originalSeekBar?.setProgress(mVideoEditorManager.getOriginalVolume())
            soundtrackSeekBar?.setProgress(effectGroup?.getVolume() ?: EffectGroup.DEFAULT_VOLUME)

            setupBackTab(show, listener)
            layoutBottomViews(listOf(volumePanelView!!), Gravity.CENTER)

            // Row scrolling is off so that dragging a bar does not scroll the row.
            mBottomHorizontalScrollView.setScrollable(false)
        } else {
            showMusicPanel(true, effectGroup, compactLayout)
        }
        // onActionApplied re-shows the panel after a volume undo only while this is set.
        mVolumePanelShown = show
    }

    // A trim bar gets the row's width, as the volume panel does (screen less both margins and the back tab), not one bottom item's.
    private fun panelWidth(): Int =
        (DensityUtils.getScreenWidth() - ResourceUtils.getDimension(R.dimen.video_edit_bottom_text_font_opacity_margin) * 2 - secondBtnWidth).toInt()

    /**
     * Replaces the row with a trim bar for the group's song and keeps the song info above it;
     * hiding returns to the music panel.
     */
    private fun showTrimPanel(show: Boolean, effectGroup: EffectGroup? = null, compactLayout: Boolean = false) {
        if (show) {
            val listener = TrimChangeListener(effectGroup, compactLayout)

            // Created once with a fixed duration; a given group replaces it with its song duration
            // below.
            if (soundTrim == null) {
                soundTrim = SoundTrimView(this)
                soundTrim?.setDuration(13500L)
                soundTrim?.layoutParams = LinearLayout.LayoutParams(panelWidth(), LinearLayout.LayoutParams.MATCH_PARENT)
            }

            soundTrim?.setArrowColor(ResourceUtils.getColor(R.color.white))
            soundTrim?.setOnTimeChangeListener(listener)
            // Start and end come from the group's time range.
            effectGroup?.run {
                soundTrim?.setDuration(getSongDuration())
                soundTrim?.setStartTime(getTimeRange().getStartTime())
                soundTrim?.setEndTime(getTimeRange().getEndTime())
            }
            setupBackTab(show, listener)
            layoutBottomViews(listOf(soundTrim!!), Gravity.START)
            showMusicInfo(true, effectGroup)
        } else {
            showMusicPanel(true, effectGroup, compactLayout)
        }
    }

    /**
     * One drag gives one history entry: previousValue is read when the touch starts, each progress
     * step is applied live, and the action is recorded when the touch stops.
     */
    private inner class VolumeSeekListener(private val effectGroup: EffectGroup?,
                                           private val compactLayout: Boolean)
        : View.OnClickListener, SeekBarChangeListener {

        private var previousValue: Int? = null

        override fun onClick(v: View?) {
            val id = v?.id
            if (id == backTabItem?.rootId) {
                showVolumePanel(false, effectGroup, compactLayout)
            }
        }

        override fun onProgressChanged(seekBar: CustomNumSeekBar, progress: Int, fromUser: Boolean) {
            // The original bar drives the manager's video sound; the soundtrack bar drives the
            // group.
            if (seekBar == originalSeekBar) {
                originalVolume = progress
                mVideoEditorManager.setOriginalVolume(progress, mCustomGestureFrameLayout)
            } else if (seekBar == soundtrackSeekBar) {
                soundtrackVolume = progress
                effectGroup?.setVolume(progress)
            }
        }

        override fun onStartTrackingTouch(seekBar: CustomNumSeekBar) {
            if (seekBar == originalSeekBar) {
                // For the soundtrack bar without a group, previousValue keeps its earlier value.
                previousValue = mVideoEditorManager.getOriginalVolume()
            } else if (seekBar == soundtrackSeekBar) {
                if (effectGroup != null) {
                    previousValue = effectGroup.getVolume()
                }
            }
        }

        // Records the volume change as an undoable action: new values first, previous values second.
        override fun onStopTrackingTouch(seekBar: CustomNumSeekBar) {
            // Index 0 is the original volume and index 1 the soundtrack; the other index stays
            // null so onActionApplied leaves that track alone. Example: a soundtrack drag from 60
            // to 80 records outputs [null, 80] and inputs [null, 60].
            val action = MultiListAction(effectGroup?.getActionKey())
            action.type = ActionType.TYPE_VOLUME_CHANGE
            if (seekBar == originalSeekBar) {
                action.outputs = arrayListOf<Any?>(originalVolume, null)
                action.inputs = arrayListOf<Any?>(previousValue, null)
            } else if (seekBar == soundtrackSeekBar) {
                action.outputs = arrayListOf<Any?>(null, effectGroup?.getVolume())
                action.inputs = arrayListOf<Any?>(null, previousValue)
            }
            this@VideoEditorActivity.onAction(action)
        }
    }

    /**
     * Applies trim handle moves straight into the group's time range; nothing here is recorded in
     * the history.
     */
    private inner class TrimChangeListener(private val effectGroup: EffectGroup?,
                                           private val compactLayout: Boolean)
        : View.OnClickListener, SoundTrimView.Listener {

        override fun onClick(v: View?) {
            val id = v?.id
            if (id == backTabItem?.rootId) {
                // Back goes through showVolumePanel(false), which reopens the music panel for the
                // group.
                showVolumePanel(false, effectGroup, compactLayout)
            }
        }

        /**
         * The row is locked while a handle is dragged and unlocked on release.
         */
        override fun onTrimStart(trimStart: Boolean, trimEnd: Boolean) {
            mBottomHorizontalScrollView.setScrollable(false)
        }

        override fun onTrimEnd(trimStart: Boolean, trimEnd: Boolean) {
            mBottomHorizontalScrollView.setScrollable(true)
        }

        override fun onTimeChanged(trimStart: Boolean, trimEnd: Boolean, delta: Long) {
            if (effectGroup != null) {
                // Example: start 2000, duration 10000 and a start delta of 500 give start 2500 and
                // duration 9500; an end delta of -1000 on end 12000 gives end 11000 and duration
                // 9000. When both flags are set, only the start moves.
                if (trimStart) {
                    effectGroup.getTimeRange().setStartTime(effectGroup.getTimeRange().getStartTime() + delta)
                    effectGroup.getTimeRange().setDuration(effectGroup.getTimeRange().getDuration() - delta)
                } else if (trimEnd) {
                    effectGroup.getTimeRange().setEndTime(effectGroup.getTimeRange().getEndTime() + delta)
                    effectGroup.getTimeRange().setDuration(effectGroup.getTimeRange().getDuration() + delta)
                }
                // Refreshes manager, strip and preview with the new range.
                refreshEditState()

                soundTrim?.setArrowColor(ResourceUtils.getColor(R.color.white))
            }
        }
    }






    private var fontColorItem: ItemViewHolder? = null

    private var fontDeleteItem: ItemViewHolder? = null



    /**
     * Whether the ratio list is shown in the second bottom layout.
     */
    private var ratioMenuShown = false

    /**
     * Ratio item currently tinted with mainColor.
     */
    private var highlightedItem: ItemViewHolder? = null


    private var middleTab: ItemViewHolder? = null

    private var titleTab: ItemViewHolder? = null

    private var fontOpacityItem: ItemViewHolder? = null


    private var fontEditItem: ItemViewHolder? = null

    /**
     * Whether the frame / crop menu is shown.
     */
    private var frameMenuShown = false



    private var leftTab: ItemViewHolder? = null

    private var fontBackgroundItem: ItemViewHolder? = null

    private var fontAlignItem: ItemViewHolder? = null



    /**
     * Whether the font edit menu is shown.
     */
    private var fontEditMenuShown = false




    private var fontStyleItem: ItemViewHolder? = null

    private var selectedTab: ItemViewHolder? = null



    private var bottomSecondItems = ArrayList<ItemViewHolder>()


    private var bottomThirdItems = ArrayList<ItemViewHolder>()



    /**
     * Text menu items, created once and then reused.
     */
    private var fontEditItems = ArrayList<ItemViewHolder>()


    /**
     * Tints the icon of the given item with the main color; without an item the
     * current selection of the frame menu is refreshed.
     */
    private fun highlightItem(holder: ItemViewHolder? = null) {
        if (holder != null) {
            // Tinting the holder that is already highlighted is skipped.
            if (holder != highlightedItem) {
                highlightedItem?.imageView?.clearColorFilter()
                holder.imageView?.setColorFilter(mainColor)
                highlightedItem = holder
            }
        } else if (frameMenuShown) {
            updateRatioSelection()
        }
    }

    /**
     * Frame/crop menu: the two left tabs switch the ratio type and the second bar lists the
     * ratios. frameCropItems is emptied and refilled on every show.
     */
    private fun setFrameCropMenu(show: Boolean) {
        frameCropItems.clear()
        if (show) {
            val listener = object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Every view wired to this listener must carry its ItemViewHolder as tag, or
                    // the cast throws.
                    val holder = v.tag as ItemViewHolder
                    // Every view wired here must carry its holder as tag: back closes the menu,
                    // and the left tabs switch between frame and crop.
                    if (holder == backTabItem) {
                        setFrameCropMenu(false)
                    } else if (holder == leftTab) {
                        // Switching the type keeps the ratio and is not recorded in the history.
                        mCustomGestureFrameLayout.applyRatio(CustomGestureFrameLayout.RATIO_TYPE_FRAME)
                        updateRatioSelection()
                    } else if (holder == leftTabItem2) {
                        mCustomGestureFrameLayout.applyRatio(CustomGestureFrameLayout.RATIO_TYPE_CROP)
                        updateRatioSelection()
                    }
                }
            }
            val frameItem = setupLeftTab1(show, R.string.video_edit_bottom_item_frame,
                    R.drawable.icon_edit_size_format, listener = listener)
            val cropItem = setupLeftTab2(show, R.string.video_edit_bottom_item_crop,
                    R.drawable.icon_edit_size_crop, listener = listener)
            // The tags are set after setupLeftTab1/2, which clear them; updateRatioSelection
            // compares them with the gesture layout's ratio type.
            frameItem.tag = CustomGestureFrameLayout.RATIO_TYPE_FRAME
            cropItem.tag = CustomGestureFrameLayout.RATIO_TYPE_CROP
            frameCropItems.add(frameItem)
            frameCropItems.add(cropItem)
            setupBackTab(show, listener)
            // Does nothing when the ratio bar is already shown.
            setRatioMenu(true)
            // The tab highlight is computed here only before the first selection.
            if (selectedFrameCropItem == null) {
                updateRatioSelection()
            }
        } else {
            // Hidden in order: ratio bar, left tabs, then the main items.
            setRatioMenu(false)
            setupLeftTab1(false)
            setupLeftTab2(false)
            initBottomItems()
        }
        frameMenuShown = show
    }

    // Records the ratio switch so it can be undone; the tips read both ratios' labels.
    private fun onRatioSelected(ratio: AspectRatio) {
        val action = PayloadAction()
        action.type = ActionType.TYPE_FORMAT
        // The old ratio must be read before applyRatio changes it, so the click handler calls this
        // first.
        action.oldValue = mCustomGestureFrameLayout.ratio
        action.newValue = ratio
        onAction(action)
    }

    /**
     * Shows the ratio list in the second bar; returns early when the state is unchanged.
     */
    private fun setRatioMenu(show: Boolean, listener: View.OnClickListener? = null) {
        if (ratioMenuShown == show) return
        mBottomFunSecondLayout.removeAllViews()
        setBottomBarSecondVisible(show)
        if (show) {
            // Ratio holders are built once; the one equal to the current ratio is highlighted as
            // it is built.
            if (ratioHolders.isEmpty()) {
                val ratioListener = object : View.OnClickListener {
                    override fun onClick(v: View) {
                        if (v.tag is ItemViewHolder) {
                            val holder = v.tag as ItemViewHolder
                            val ratio = holder.tag as AspectRatio
                            // Record, then apply with the current frame/crop type, then move the
                            // highlight.
                            onRatioSelected(ratio)
                            mCustomGestureFrameLayout.applyRatio(mCustomGestureFrameLayout.ratioType, ratio)
                            highlightItem(holder)
                        }
                    }
                }
                for (ratio in AspectRatio.allRatios()) {
                    val item = ItemViewHolder.createFromLayout(this, R.layout.edit_bottom_item_view, null,
                            ratio.iconRes, ratioListener)
                    item.setText(ratio.label)
                    if (AspectRatio.isSameRatio(mCustomGestureFrameLayout.ratio, ratio)) {
                        highlightItem(item)
                    }
                    item.tag = ratio
                    ratioHolders.add(item)
                }
            }
            layoutBottomSecondItems(ratioHolders, Gravity.LEFT)
        }
        ratioMenuShown = show
    }

    /**
     * Shows the icon that matches the background type of the current text.
     */
    private fun updateFontTypeIcon() {
        // Background types 0, 1 and 2 pick icons 1 to 3; other values keep the icon, and without a
        // text bean the first icon shows.
        val holder = fontBackgroundItem ?: return
        val bean = mCustomGestureFrameLayout.currentEditorBean as? OpacityEditorBean
        if (bean != null) {
            when (bean.backgroundType) {
                0 -> holder.setImageResource(R.drawable.icon_edit_font_fonttype_1)
                1 -> holder.setImageResource(R.drawable.icon_edit_font_fonttype_2)
                2 -> holder.setImageResource(R.drawable.icon_edit_font_fonttype_3)
            }
        } else {
            holder.setImageResource(R.drawable.icon_edit_font_fonttype_1)
        }
    }

    /**
     * Text edit menu: edit, font, color, opacity, align, background and delete. The items and
     * their listener are made once; clicks are matched by root id and act on the gesture layout's
     * current text bean.
     */
    private fun setFontEditMenu(show: Boolean) {
        if (show) {
            if (fontEditItems.isEmpty()) {
                val listener = object : View.OnClickListener {
                    override fun onClick(v: View) {
                        val id = v.id
                        if (id == fontEditItem?.rootId) {
                            mCustomGestureFrameLayout.startTextEdit()
                        } else if (id == fontStyleItem?.rootId) {
                            showFontPanel(true)
                        } else if (id == fontColorItem?.rootId) {
                            showColorPanel(true)
                        } else if (id == fontBackgroundItem?.rootId) {
                            val bean = mCustomGestureFrameLayout.currentEditorBean as? OpacityEditorBean
                            if (bean != null) {
                                val value = bean.backgroundType
                                // cycles 0 -> 1 -> 2 -> 0
                                var newValue = 0
                                // Example: 0 becomes 1, 1 becomes 2, and 2 or any other value
                                // falls back to 0.
                                when (bean.backgroundType) {
                                    0 -> newValue = 1
                                    1 -> newValue = 2
                                }
                                bean.backgroundType = newValue
                                // The old and new values are Ints; onActionApplied writes the
                                // applied one back with setBackgroundType.
                                val action = PayloadAction(bean)
                                action.type = ActionType.TYPE_TEXT_BACKGROUND
                                action.oldValue = value
                                action.newValue = newValue
                                onAction(action)
                                mCustomGestureFrameLayout.refreshEffect(bean)
                            }
                            updateFontTypeIcon()
                        } else if (id == fontOpacityItem?.rootId) {
                            showOpacityPanel(true)
                        } else if (id == fontAlignItem?.rootId) {
                            val bean = mCustomGestureFrameLayout.currentEditorBean as? OpacityEditorBean
                            if (bean != null) {
                                val alignArray = bean.alignValues
                                // switches to the alignment after the current one
                                for (index in alignArray.indices) {
                                    if (bean.textAlign == alignArray[index]) {
                                        // Example: alignValues [left, center, right] with right
                                        // current (index 2) gives (2 + 1) % 3 = 0, so left. A
                                        // textAlign not in the array changes nothing, but the
                                        // effect is still refreshed.
                                        val next = (index + 1) % alignArray.size
                                        val currentValue = bean.textAlign
                                        val value = alignArray[next]
                                        bean.textAlign = value
                                        val action = PayloadAction(bean)
                                        action.type = ActionType.TYPE_TEXT_ALIGN
                                        action.oldValue = currentValue
                                        action.newValue = value
                                        onAction(action)
                                        fontAlignItem?.setImageResource(bean.alignIcons[next])
                                        break
                                    }
                                }
                                mCustomGestureFrameLayout.refreshEffect(bean)
                            }
                        } else if (id == fontDeleteItem?.rootId) {
                            val bean = mCustomGestureFrameLayout.currentEditorBean as? OpacityEditorBean
                            if (bean != null) {
                                // Asks for confirmation; after the removal the callback returns to
                                // the main items.
                                deleteEffect(bean, Runnable {
                                    setFontEditMenu(false)
                                })
                            }
                        }
                    }
                }

                fontEditItem = ItemViewHolder.createFromLayout(this@VideoEditorActivity, R.layout.edit_bottom_item_view,
                        R.string.video_edit_bottom_item_font_edit, R.drawable.icon_edit_font_edit, listener)
                fontStyleItem = ItemViewHolder.createFromLayout(this@VideoEditorActivity, R.layout.edit_bottom_item_view,
                        R.string.video_edit_bottom_item_font_font, R.drawable.icon_edit_font_fonts, listener)
                fontColorItem = ItemViewHolder.createFromLayout(this@VideoEditorActivity, R.layout.edit_bottom_item_view,
                        R.string.video_edit_bottom_item_font_color, R.drawable.icon_edit_font_color, listener)
                fontOpacityItem = ItemViewHolder.createFromLayout(this@VideoEditorActivity, R.layout.edit_bottom_item_view,
                        R.string.video_edit_bottom_item_font_opacity, null, listener)
                fontAlignItem = ItemViewHolder.createFromLayout(this@VideoEditorActivity, R.layout.edit_bottom_item_view,
                        R.string.video_edit_bottom_item_font_align, R.drawable.icon_edit_font_left, listener)
                fontBackgroundItem = ItemViewHolder.createFromLayout(this@VideoEditorActivity, R.layout.edit_bottom_item_view,
                        R.string.video_edit_bottom_item_font_background, R.drawable.icon_edit_font_fonttype_1, listener)
                fontDeleteItem = ItemViewHolder.createFromLayout(this@VideoEditorActivity, R.layout.edit_bottom_item_view,
                        R.string.video_edit_bottom_item_del, R.drawable.icon_edit_del, listener)

                fontEditItems.add(fontEditItem!!)
                fontEditItems.add(fontStyleItem!!)
                fontEditItems.add(fontColorItem!!)
                fontEditItems.add(fontOpacityItem!!)
                fontEditItems.add(fontAlignItem!!)
                fontEditItems.add(fontBackgroundItem!!)
                fontEditItems.add(fontDeleteItem!!)
            }
            // the opacity item shows its current value as text instead of an icon
            val textDrawable = TextDrawable(this@VideoEditorActivity).also {
                // Shows fontOpacityValue, the last bar value, not the current bean's opacity.
                it.setText(fontOpacityValue.toString())
                it.setTextColor(ResourceUtils.getColor(R.color.video_edit_bottom_text_opacity_text_color, Color.WHITE))
                it.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            }
            fontOpacityItem?.setImageDrawable(textDrawable)
            updateFontTypeIcon()
            setupBackTab(show)
            // layoutBottomItems also hides the right tabs.
            layoutBottomItems(fontEditItems, Gravity.LEFT)
        } else {
            initBottomItems()
        }
        fontEditMenuShown = show
    }




	// The gesture layout's selection, which the text path sets, so the panels read the text being edited.
	private var currentEditorBean: EditState?
		get() = mCustomGestureFrameLayout.currentEditorBean
		set(value) { mCustomGestureFrameLayout.currentEditorBean = value }
	private var positionView: ItemViewHolder? = null

	/**
	 * Font list in the row, rebuilt on every show; the back tab returns to the text menu.
	 */
	private fun showFontPanel(show: Boolean) {
		if (show) {
			val listener = View.OnClickListener { v ->
				val id = v.id
				// The back tab restores the edit menu
				if (backTabItem != null && id == backTabItem!!.rootId) {
					setFontEditMenu(true)
				} else if (v is FontView) {
					// The cast requires every font view's bean to be an OnlineItem.
					val fontBean = v.getFontBean() as OnlineItem
					// System fonts apply by name, and local or downloaded ready fonts by file
					// path; other fonts download first and apply when the download finishes.
					if (fontBean.isSystemFont()) {
						applyFont(v, v.getFontBean()?.fontName ?: "")
					} else if (FontDownloader.isLocal(fontBean)) {
						applyFont(v, FontDownloader.fontPath(fontBean), true)
					} else {
						if (fontBean.isDownloaded) {
							if (FontDownloader.isReady(fontBean)) {
								applyFont(v, FontDownloader.fontPath(fontBean), true)
							} else {
								ToastUtils.show(getString(R.string.download_error_tips))
							}
						} else {
							// The font view's tag is its holder, set when the list is built.
							val itemHolder = v.getTag() as ItemViewHolder
							val onlineItem = itemHolder.tag as OnlineItem
							val downloadListener = object : DownloadListener {
								override fun onStart() {
									itemHolder.circleProgressBar?.setMaxProgress(100)
									itemHolder.circleProgressBar?.setProgress(0)
								}

								override fun onFinish() {
									itemHolder.circleProgressBarContainer?.setVisibility(View.GONE)
									itemHolder.maskView?.setVisibility(View.GONE)
									itemHolder.downloadView?.setVisibility(View.GONE)
									itemHolder.crownView?.setVisibility(View.VISIBLE)

									// A finished download still needs isReady before it is
									// applied.
									if (FontDownloader.isReady(fontBean)) {
										applyFont(v, FontDownloader.fontPath(fontBean), true)
									} else {
										ToastUtils.show(getString(R.string.download_error_tips))
									}
								}

								override fun onProgress(progress: Int) {
									itemHolder.progressText?.setText(progress.toString())
									itemHolder.circleProgressBar?.setProgress(progress)
								}

								override fun onError() {
									ToastUtils.show(getString(R.string.download_error_tips))

									itemHolder.circleProgressBarContainer?.setVisibility(View.GONE)
									itemHolder.maskView?.setVisibility(View.GONE)
									itemHolder.downloadView?.setVisibility(View.VISIBLE)
									if (onlineItem.isPremium) {
										itemHolder.crownView?.setVisibility(View.VISIBLE)
									} else {
										itemHolder.crownView?.setVisibility(View.GONE)
									}
								}
							}
							// During a download the progress ring and mask show and the download
							// and crown icons are hidden. onFinish and onError reverse this.
							itemHolder.circleProgressBarContainer?.setVisibility(View.VISIBLE)
							itemHolder.maskView?.setVisibility(View.VISIBLE)
							itemHolder.crownView?.setVisibility(View.GONE)
							itemHolder.downloadView?.setVisibility(View.GONE)
							FontDownloader.download(fontBean, downloadListener)
						}
					}
				}
			}

			val itemViewList = ArrayList<ItemViewHolder>()
			val fontBeans = FontDownloader.fontList()
			val editorBean = mCustomGestureFrameLayout.getCurrentEditorBean() as? OpacityEditorBean

			val size = fontBeans.size
			for (i in 0 until size) {
				val fontBean = fontBeans[i]
				// A plain item whose text and image are hidden so that its font view shows
				// instead.
				val itemHolder = ItemViewHolder.createFromLayout(this, R.layout.edit_bottom_item_view, null, null, null)
				itemHolder.textView?.setVisibility(View.GONE)
				itemHolder.imageView?.setVisibility(View.GONE)
				itemHolder.fontView?.setVisibility(View.VISIBLE)
				itemHolder.fontView?.setBackgroundColors(R.color.video_edit_bottom_text_font_background_normal, R.color.video_edit_bottom_text_font_background_select)
				itemHolder.tag = fontBean
				// The font view carries its holder as tag, which the download branch reads back.
				itemHolder.fontView?.setTag(itemHolder)
				itemHolder.fontView?.setOnClickListener(listener)
				// Without a current text bean the first font is selected
				var selected = false
				// A system font matches by name, a downloaded font by its file path against
				// fontKey; a font not downloaded is never selected. With several matches, each is
				// drawn selected and the last becomes selectedFontView.
				if (editorBean != null) {
					if (fontBean.isSystemFont()) {
						selected = TextUtils.equals(editorBean.fontName, fontBean.fontName)
					} else if (fontBean.isDownloaded) {
						selected = TextUtils.equals(editorBean.fontKey, FontDownloader.fontPath(fontBean))
					}
				} else {
					selected = i == 0
				}
				if (selected) {
					selectedFontView = itemHolder.fontView
					itemHolder.fontView?.bind(fontBean, true)
				} else {
					itemHolder.fontView?.bind(fontBean, false)
				}
				// Neither a system font nor downloaded: download icon, plus a crown when premium.
				if (!fontBean.isSystemFont() && !fontBean.isDownloaded) {
					itemHolder.downloadView?.setVisibility(View.VISIBLE)
					if (fontBean.isPremium) {
						itemHolder.crownView?.setVisibility(View.VISIBLE)
					} else {
						itemHolder.crownView?.setVisibility(View.GONE)
					}
				} else {
					itemHolder.downloadView?.setVisibility(View.GONE)
				}
				itemViewList.add(itemHolder)
			}
			setupBackTab(show, listener)
			layoutBottomSecondItems(itemViewList, Gravity.START)
		} else {
			setFontEditMenu(true)
			selectedFontView = null
		}
	}

	/**
	 * Moves the selection to fontView and writes the font into the current text bean: isLocal
	 * stores the path in fontKey and clears fontName, otherwise the name goes in fontName and
	 * fontKey is cleared.
	 */
	private fun applyFont(fontView: FontView, font: String, isLocal: Boolean = false) {
		selectedFontView?.setSel(false)
		fontView.setSel(true)
		selectedFontView = fontView

		val editorBean = mCustomGestureFrameLayout.getCurrentEditorBean()
		if (editorBean is OpacityEditorBean) {
			val oldValue = editorBean.fontKey
			val oldFontName = editorBean.fontName
			// Example: a local font at path p records outputs [p, null] and a system font named n
			// records [null, n]; inputs hold the old key and name.
			val newValue = if (isLocal) font else null
			val newFontName = if (isLocal) null else font
			if (isLocal) {
				editorBean.setFontKey(font)
				editorBean.setFontName("")
			} else {
				editorBean.setFontName(font)
				editorBean.setFontKey("")
			}
			// isSelected follows the font's premium flag.
			editorBean.isSelected = fontView.getFontBean()?.isPremium ?: false
			// The action targets a copy, so onActionApplied finds the live bean by identity.
			val action = MultiListAction(editorBean.copy())
			action.type = ActionType.TYPE_FONT_CHANGE
			val newItem = ArrayList<Any?>()
			newItem.add(newValue)
			newItem.add(newFontName)
			action.outputs = newItem
			val oldItem = ArrayList<Any?>()
			oldItem.add(oldValue)
			oldItem.add(oldFontName)
			action.inputs = oldItem
			onAction(action)
			// Setting the bean again makes the layout pick up the change.
			mCustomGestureFrameLayout.setCurrentEditorBean(editorBean)
		}
	}

	/**
	 * Lays the palette into the main row and returns the swatch matching selectedColor, or null
	 * when none matches.
	 */
	private fun buildColorPalette(listener: View.OnClickListener, backListener: View.OnClickListener?,
														selectedColor: Int?): ColorView? {
		// Back-tab clicks go to backListener, every other click to listener.
		val listenerWithBack = View.OnClickListener { v ->
			val id = v.id
			if (backTabItem != null && id == backTabItem!!.rootId) {
				backListener?.onClick(v)
			} else {
				listener.onClick(v)
			}
		}

		var currentSelectedView: ColorView?  = null
		val size = ResourceUtils.getDimension(R.dimen.video_edit_bottom_text_color_width).toInt()
		val margin = ResourceUtils.getDimension(R.dimen.video_edit_bottom_text_color_margin).toInt()

		// Example: at 3 px per dp, border is 90 px, width and height 45 px, radius 6 px, and
		// padding 45 / 2 = 22 px by integer division.
		val border = DensityUtils.dp2px(30f)
		val width = border / 2
		val height = border / 2
		val radius = DensityUtils.dp2px(2f)
		val padding = DensityUtils.dp2px(15f) / 2

		val itemList = ArrayList<ColorView>()
		// Colors come from the app's colors array resource, in their listed order.
		val colors = AppContext.getInstance().getResources().getIntArray(R.array.colors)

		// White is selected when no color is given
		val color = selectedColor ?: Color.WHITE

		for (i in colors) {
			val colorView = ColorView(this)
			itemList.add(colorView)
			colorView.setVisibility(View.VISIBLE)
			colorView.setSizes(width, height, radius, padding)
			if (i == Color.TRANSPARENT || i == Color.BLACK) {
				colorView.setColor(i, Color.parseColor("#1b1b1b"))
			} else {
				colorView.setColor(i)
			}
			colorView.setOnClickListener(listenerWithBack)
			val params = LinearLayout.LayoutParams(size, size)
			params.setMarginStart(margin)
			params.setMarginEnd(margin)
			colorView.setLayoutParams(params)
			// If the selected color is not in the array, every swatch stays unchecked and null is
			// returned. With duplicate entries each match is checked, and the last one becomes
			// this.selectedColorView and the return value.
			if (color == i) {
				this.selectedColorView = colorView
				colorView.setChecked(true)
				currentSelectedView = colorView
			} else {
				colorView.setChecked(false)
			}
		}
		setupBackTab(true, listenerWithBack)
		layoutBottomViews(itemList, Gravity.LEFT, size)
		return currentSelectedView
	}

	/**
	 * Color palette for the current text; the back tab returns to the text menu.
	 */
	private fun showColorPanel(show: Boolean) {
		if (show) {
			val listener = View.OnClickListener { v ->
				val id = v.id
				if (backTabItem != null && id == backTabItem!!.rootId) {
					setFontEditMenu(true)
				} else if (v is ColorView) {
					// Moves the check to the clicked swatch.
					selectedColorView?.setChecked(false)
					v.setChecked(true)
					selectedColorView = v
					val color = v.getColor()

					// Only a text bean takes the color; for any other selection only the check
					// moves.
					val editorBean = mCustomGestureFrameLayout.getCurrentEditorBean()
					if (editorBean is OpacityEditorBean) {
						val oldValue = editorBean.color
						// The old color is read first so the action can restore it.
						editorBean.setColor(color)
						// The secondary color always follows the primary one. The old color goes
						// in oldValue and the new one in newValue.
						editorBean.setSecondaryColor(color)
						val action = PayloadAction(editorBean)
						action.type = ActionType.TYPE_COLOR
						action.newValue = color
						action.oldValue = oldValue
						onAction(action)
						mCustomGestureFrameLayout.setCurrentEditorBean(editorBean)
					}
				}
			}
			// The initial check comes from currentEditorBean, the gesture layout's bean that clicks edit.
			val editorBean = currentEditorBean
			var selectedColor: Int? = null
			if (editorBean is OpacityEditorBean) {
				selectedColor = editorBean.color
			}
			// Stays null when the text's color is not in the palette.
			selectedColorView = buildColorPalette(listener, listener, selectedColor)
		} else {
			setFontEditMenu(true)
			selectedColorView = null
		}
	}



    /**@UiThread
     * 显示/隐藏透明度编辑模式
     */
    private fun showOpacityPanel(show: Boolean) {
        // Opacity bar for the current text; each step applies live, and one action is recorded per
        // drag.
        if (show) {
            val onSeekBarChangedListener = object : OnClickListener, SeekBarChangeListener {
                private var lastOpacity: Int = 100

                override fun onClick(view: View?) {
                    val vId = view?.id
                    if (vId == backTabItem?.rootId) {
                        showOpacityPanel(false)
                    }
                }

                override fun onProgressChanged(seekBar: CustomNumSeekBar, progress: Int,
                                               fromUser: Boolean) {
                    // Each step also updates fontOpacityValue, which the text menu shows.
                    val txt: String = resources.getString(
                            R.string.video_edit_bottom_item_font_opacity_text,
                            progress.toString())
                    fontOpacityValue = progress
                    opacityTextView?.text = txt
                    val bean = mCustomGestureFrameLayout.getCurrentEditorBean() as? OpacityEditorBean
                    bean?.let {
                        it.opacity = progress
                        mCustomGestureFrameLayout.refreshEffect(it)
                    }
                }

                // Remembers the opacity before the drag for the recorded action.
                override fun onStartTrackingTouch(seekBar: CustomNumSeekBar) {
                    val bean = mCustomGestureFrameLayout.getCurrentEditorBean() as? OpacityEditorBean
                    bean?.let {
                        lastOpacity = it.opacity
                    }
                }

                override fun onStopTrackingTouch(seekBar: CustomNumSeekBar) {
                    val bean = mCustomGestureFrameLayout.getCurrentEditorBean() as? OpacityEditorBean
                    bean?.let {
                        // oldValue is the opacity at drag start and newValue the opacity at drag
                        // end, so one drag gives one action however many steps it had.
                        val action = PayloadAction(it)
                        action.type = ActionType.TYPE_OPACITY
                        action.newValue = it.opacity
                        action.oldValue = lastOpacity
                        this@VideoEditorActivity.onAction(action)
                    }
                }
            }
            // The panel is inflated and wired once, then kept.
            if (opacityPanel == null) {
                // Control Layout init.
                val layout = layoutInflater.inflate(R.layout.layout_text_opacity, null)
                        as ViewGroup
                opacitySeekBar = layout.findViewById(R.id.seekbar)
                opacitySeekBar?.setOnSeekBarChangeListener(onSeekBarChangedListener)
                opacityTextView = layout.findViewById(R.id.textview)
                opacityPanel = layout
                val margin = ResourceUtils.getDimension(R.dimen.video_edit_bottom_text_font_opacity_margin)
                val width = ScreenUtils.getScreenWidth() - margin * 2 - secondBtnWidth
                val lp = LinearLayout.LayoutParams(width.toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
                layout.layoutParams = lp
            }
            val bean = currentEditorBean as? OpacityEditorBean
            // Without a text bean the bar starts at 100.
            val progress = bean?.opacity ?: 100
            opacitySeekBar?.setProgress(progress)
            // Set back tab button for control panel.
            setupBackTab(show, onSeekBarChangedListener)
            // Non-null here because the first call fills opacityPanel above.
            val items = arrayOf(opacityPanel!!)
            layoutBottomViews(items.asList(), Gravity.CENTER)
            // Row scrolling is off so the bar can be dragged.
            mBottomHorizontalScrollView.setScrollable(false)
        } else {
            setFontEditMenu(true)
        }
    }

    /**
     * Whether the sticker packs are in the row; also readable through the companion accessor.
     */
    private var bottomStickerShown = false

    /**
     * Sticker panel
     */
    @UiThread
    private fun setBottomStickerVisible(show: Boolean) {
        // A pack holder's tag is its pack name, which fills the second bar with that pack's
        // stickers.
        val onClickListener : OnClickListener = object : OnClickListener {
            override fun onClick(v: View?) {
                val holder = v!!.tag as ItemViewHolder
                if (holder == backTabItem) {
                    bottomStickerShown = false
                    setBottomStickerVisible(false)
                } else {
                    val packName = holder.tag as String
                    populateSecondLayout(true, packName)
                    selectBottomItem(holder)
                }
            }
        }
        // Every pack holder starts with text, crown, download icon and mask hidden.
        val createStickerHolder = fun(clickListener: OnClickListener?): ItemViewHolder {
            val viewHolder = ItemViewHolder.Factory.createFromLayout(this@VideoEditorActivity,
                    R.layout.edit_bottom_item_sticker_view, null, null, clickListener)
            viewHolder.textView?.visibility = View.GONE
            viewHolder.crownView?.visibility = View.GONE
            viewHolder.downloadView?.visibility = View.GONE
            viewHolder.maskView?.visibility = View.GONE
            return viewHolder
        }
        if (show) {
            bottomStickerShown = true
            // Holders are built only once; later shows reuse stickerPackItems, and readyPackCount grows only
            // during this build.
            if (stickerPackItems.isEmpty()) {
                // Local.
                val localHolders = ArrayList<ItemViewHolder>()
                // Online.
                val onlineHolders = ArrayList<ItemViewHolder>()
                // Init local sticker items.
                val localPackages = StickerManager.packageNames()
                // Only packages that findPack returns get an item, and each counts as ready.
                for (pack in localPackages) {
                    val stickerPack = StickerManager.findPack(pack)
                    if (stickerPack != null) {
                        val packHolder = createStickerHolder(onClickListener)
                        if (stickerPack.iconResId != 0) {
                            packHolder.setImageResource(stickerPack.iconResId)
                        }
                        packHolder.tag = pack
                        localHolders.add(packHolder)
                        readyPackCount++
                    }
                }
                val onlinePackages = StickerManager.onlineItems()
                for ((key, value) in onlinePackages) {
                    val packHolder = createStickerHolder(onClickListener)
                    if (value.isPremium) {
                        packHolder.crownView?.visibility = View.VISIBLE
                    } else {
                        packHolder.crownView?.visibility = View.GONE
                    }
                    // Downloaded online packs join the local group, with the icon decoded from the
                    // pack's resources.
                    if (value.isDownloaded) {
                        // If downloaded, we should use local resource icon
                        val res = StickerManager.findResource(value)
                        packHolder.downloadView?.visibility = View.GONE
                        val imgResId = res?.iconResId
                        if (res != null && imgResId != null && imgResId != 0) {
                            val bmp = BitmapFactory.decodeResource(res.resources, imgResId)
                            packHolder.setImageBitmap(bmp)
                        }
                        packHolder.tag = key
                        localHolders.add(packHolder)
                        readyPackCount++
                    } else {
                        // Packs still to download get a retry listener around a DownloadCallback
                        // instead of the shared listener.
                        val downloadCallback = DownloadCallback(this@VideoEditorActivity, packHolder,
                                value, key, onClickListener)
                        val clickListener = RetryClickListener(
                                packHolder,
                                value,
                                downloadCallback)
                        packHolder.setOnClickListener(clickListener)
                        // TextView.
                        packHolder.textView?.visibility = View.GONE
                        // Download icon.
                        packHolder.downloadView?.visibility = View.VISIBLE
                        // Mask.
                        packHolder.maskView?.visibility = View.VISIBLE
                        AppCleaner.loadImage(value.iconUrl, R.drawable.icon_album_default,
                                packHolder.imageView)
                        onlineHolders.add(packHolder)
                    }
                }
                // Add local items first.
                stickerPackItems.addAll(localHolders)
                // Add online items at last position.
                stickerPackItems.addAll(onlineHolders)
            }
            // Set back tab button.
            setupBackTab(show, onClickListener)
            // Layout bottom items.
            layoutBottomSecondItems(stickerPackItems, Gravity.START)
            // Requires at least one local package; indexing an empty list throws. stickerPackItems[0]
            // is that pack's holder only when findPack found it.
            val packName = StickerManager.packageNames()[0]
            // The first local package opens with its stickers and the first holder is selected.
            populateSecondLayout(true, packName)
            selectBottomItem(stickerPackItems[0])
        } else {
            // Hiding restores the main items, empties the second bar and blackens the selection.
            initBottomItems()
            populateSecondLayout(false)
            selectBottomItem(force = true)
            bottomStickerShown = false
        }
    }
    /**
     * 填充二级贴纸界面视图
     */
    private fun populateSecondLayout(show: Boolean, key: String? = null) {
        // Fills the second bar with the stickers of key: pack stickers come from files and
        // resource stickers from the resource entry.
        var k = key
        // Keys compare by reference (===), so an equal but distinct String rebuilds the bar.
        if (show && dataKey === k) {
            // The same key is already shown.
            return
        }
        if (!show) {
            k = null
        }
        // Hiding resets dataKey so the same pack fills again on the next show.
        dataKey = k
        mBottomFunSecondLayout.removeAllViews()
        setBottomBarSecondVisible(show)
        if (show) {
            // The tag is a file path for pack stickers and a full-size Bitmap for resource
            // stickers; applyEffect gets it with the key.
            val onClickListener = OnClickListener {
                val tag = it.tag
                applyEffect(tag, key ?: "")
            }
            // A key that matches both a pack and a resource entry adds both sets of stickers.
            key?.let {
                val pack = StickerManager.findPack(it)
                if (pack != null && pack.isAvailable) {
                    val w: Int
                    val m: Int
                    val imgSize: Int
                    when (pack.type) {
                        StickerType.EMOJI -> {
                            w = ResourceUtils.getDimension(R.dimen.video_edit_bottom_sticker_second_item_width_emoji).toInt()
                            m = ResourceUtils.getDimension(R.dimen.video_edit_bottom_sticker_second_item_margin_top_emoji).toInt()
                            imgSize = ResourceUtils.getDimension(R.dimen.video_edit_bottom_sticker_second_item_sticker_emoji_size).toInt()
                        }
                        else -> {
                            w = ResourceUtils.getDimension(R.dimen.video_edit_bottom_sticker_second_item_width_other).toInt()
                            m = ResourceUtils.getDimension(R.dimen.video_edit_bottom_sticker_second_item_margin_top_other).toInt()
                            imgSize = ResourceUtils.getDimension(R.dimen.video_edit_bottom_sticker_second_item_sticker_other_size).toInt()
                        }
                    }
                    // Each path is decoded within an imgSize square; a path that fails to decode
                    // is skipped.
                    val urls = pack.stickerPaths
                    urls?.forEach { url ->
                        val bmp = BitmapUtils.decodeFile(url,
                                imgSize, imgSize)
                        bmp?.let {
                            addSecondItem(it, url, onClickListener, w, m)
                        }
                    }
                }
                val item = StickerManager.findResource(it)
                if (item != null && item.isAvailable) {
                    val w: Int
                    val m: Int
                    val imgSize: Int
                    w = ResourceUtils.getDimension(R.dimen.video_edit_bottom_sticker_second_item_width_other).toInt()
                    m = ResourceUtils.getDimension(R.dimen.video_edit_bottom_sticker_second_item_margin_top_other).toInt()
                    imgSize = ResourceUtils.getDimension(R.dimen.video_edit_bottom_sticker_second_item_sticker_other_size).toInt()
                    if (item.resources != null) {
                        val prefix = item.namePrefix
                        item.stickerIds.forEach { id ->
                            // Stop adding items once a sticker fails to decode.
                            val thumbBitmap = BitmapUtils.decodeSticker(item.resources!!, prefix, id, imgSize,
                                    imgSize) ?: return
                            // The full-size bitmap becomes the item's tag and so the sticker data
                            // that applyEffect receives.
                            val bmp = BitmapUtils.decodeSticker(item.resources!!, prefix, id) ?: return
                            addSecondItem(thumbBitmap, bmp, onClickListener, w, m)
                        }
                    }
                }
            }
        }
    }
    /**
     * Key of the pack shown in the second bar, or null.
     */
    private var dataKey: String? = null


    /**
     * Bottom edit menu selected item
     */
    private var selectedBottomItem: ItemViewHolder? = null

    /**
     * Moves the selected background to holder; force blackens the current one.
     */
    private fun selectBottomItem(holder: ItemViewHolder? = null, force: Boolean = false) {
        if (holder != null) {
            selectedBottomItem?.rootView?.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.black, null))
            holder.rootView?.setBackgroundColor(
                    ResourcesCompat.getColor(resources,
                    R.color.video_edit_bottom_selected_background_color, null))
            selectedBottomItem = holder
        }
        // force blackens the current selection but keeps it in selectedBottomItem, so the next selection
        // still resets it.
        if (force) {
            selectedBottomItem?.rootView?.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.black, null))
        }
    }








    /**
     * Ratio items, built once by setRatioMenu.
     */
    private var ratioHolders = ArrayList<ItemViewHolder>()
    /**
     * 已选的比例
     */
    private var selectedFrameCropItem: ItemViewHolder? = null

    /**
     * The frame and crop tabs, refilled by setFrameCropMenu.
     */
    private var frameCropItems = ArrayList<ItemViewHolder>()

    private var stickerPackItems = ArrayList<ItemViewHolder>()

    /**
     * Packs ready when the list was built; readable and writable through the companion accessors.
     */
    private var readyPackCount: Int = 0


    private var opacityPanel: ViewGroup? = null

    /**@UiThread
     * 更新选中比例视图
     */
    private fun updateRatioSelection() {
        // Highlights the ratio equal to the gesture layout's ratio and the tab whose tag equals
        // its ratio type; a tab without an Int tag counts as frame.
        val ratio = mCustomGestureFrameLayout.getRatio()
        val ratioType = mCustomGestureFrameLayout.getRatioType()
        ratioHolders.find {
            val tag = it.tag as? AspectRatio
            tag != null && AspectRatio.isSameRatio(ratio, tag)
        }?.let {
            highlightItem(it)
        }
        // The old frame-crop highlight is cleared first. If nothing matches, none is highlighted
        // and selectedFrameCropItem still points at the old holder.
        selectedFrameCropItem?.rootView?.setBackgroundColor(
                ResourcesCompat.getColor(resources, R.color.black, null))
        frameCropItems.find {
            val type = it.tag as? Int ?: CustomGestureFrameLayout.RATIO_TYPE_FRAME
            type == ratioType
        }?.let {
            it.rootView?.setBackgroundColor(
                    ResourcesCompat.getColor(resources,
                            R.color.video_edit_bottom_selected_background_color, null))
            selectedFrameCropItem = it
        }
    }

    /**
     * Adds one sticker thumbnail to the second bar; data becomes the view tag that the click
     * listener passes to applyEffect.
     */
    private fun addSecondItem(bmp: Bitmap, data: Any, onClickListener: OnClickListener,
                              w: Int, m: Int) {
        val iv = ImageView(this)
        iv.scaleType = ImageView.ScaleType.CENTER_INSIDE
        iv.setImageBitmap(bmp)
        iv.tag = data
        iv.setOnClickListener(onClickListener)
        val lp = LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.MATCH_PARENT)
        lp.topMargin = m
        lp.bottomMargin = m
        mBottomFunSecondLayout.addView(iv, lp)
    }







    private var mStateChanged: Boolean = false




    override fun onResume() {
        super.onResume()
        // Only after the timeline has loaded, seeks to the current time to draw the frame again.
        if (mNeedResumeEffect) {
            mVideoEditorManager.seekTo(mVideoEditorManager.currentTime, mCustomGestureFrameLayout, false)
        }
    }

    override fun onPause() {
        super.onPause()

        // Pauses the video and any music preview when the screen is left.
        val um = mVideoEditorManager
        if (um.isPlaying) {
            um.pause(mCustomGestureFrameLayout)
        }
        updatePlayPauseIcon(false, playingMusicEffect)
    }

    /**
     * Whether the clip list shows in the second bar.
     */
    private var clipListShown: Boolean = false
    /**
     * Clip mode: clip list above, trim and delete tabs on the right, and back to the main items.
     * show false removes the tabs and rebuilds the main row.
     */
    private fun toggleBottomFunctions(show: Boolean) {
        if (show) {
            // Shared click listener for bottom function tabs
            val itemClickListener = View.OnClickListener {
                val holder = it.tag as ItemViewHolder
                when (holder) {
                    backTabItem -> {
                        toggleBottomFunctions(false)
                    }

                    rightTabItem1 -> {
                        val clip = currentClip
                        // Delete needs a clip that is visible and not in move mode.
                        if (clip != null && hasEditableEffect()) {
                            deleteEffect(clip, Runnable {
                                toggleBottomFunctions(true)
                                // After the deletion the clip list is rebuilt by force, since it
                                // is already shown.
                                updateSecondLayout(true, null, true)
                            })
                        } else {
                            ToastUtils.show(ResourceUtils.getString(R.string.action_tips_trim_unselected))
                        }
                    }

                    rightTabItemTwo -> {
                        if (hasEditableEffect()) {
                            setTrimVisible(true, currentClip)
                        } else {
                            ToastUtils.show(ResourceUtils.getString(R.string.action_tips_trim_unselected))
                        }
                    }

                    rightTabItemThree -> {
                    }
                }
            }
            updateSecondLayout(true, itemClickListener, false)
            // Clear any left-side bottom items
            layoutBottomSecondItems(arrayListOf(), Gravity.START)
            // Computed once when shown; the tabs' look changes only on the next call.
            val enableTab = hasEditableEffect()
            // Right tabs
            configureRightTabItemTwo(
                true,
                R.string.video_edit_bottom_item_trim,
                R.drawable.icon_edit_trim,
                enableTab,
                itemClickListener
            )
            setupRightTab1(
                true,
                R.string.video_edit_bottom_item_del,
                R.drawable.icon_edit_del,
                enableTab,
                itemClickListener
            )
            setupBackTab(true, itemClickListener)
        } else {
            // Remove the temporary tab items and rebuild the bottom items
            setupRightTab1(false)
            configureRightTabItemTwo(false)
            // updateSecondLayout(false) clears clipListShown.
            updateSecondLayout(false, null, false)
            initBottomItems()
        }
    }

    private fun updateSecondLayout(
        show: Boolean,
        itemClickListener: View.OnClickListener? = null,
        force: Boolean = false
    ) {
        // The layout is rebuilt only when the shown state changes, unless force is set. The trim
        // tab passes force to rebuild while already shown.
        if (clipListShown == show && !force) return
        mBottomFunSecondLayout.removeAllViews()

        setBottomBarSecondVisible(show)

        if (show) {
            val um = mVideoEditorManager
            // Transitions sit between clips in the main track and are left out of the list.
            val clips = um.getMainTrack().effects.filter { it !is TransitionBean }

            // The list view is made once; its listener is replaced on every rebuild.
            val editList = effectList ?: EffectListView(this@VideoEditorActivity).also {
                effectList = it
            }
            editList.setOnItemListener(object : EffectListView.OnItemListener {
                override fun onItemClick(effectBean: EditState, position: Int) {
                    // A clip click opens its panel through onEffectBeanChanged and scrolls the
                    // strip to it.
                    currentClip = effectBean
                    onEffectBeanChanged(effectBean)

                    mEffectEditLayout.scrollToPosition(position)
                }

                override fun onItemMove(beans: List<EditState>, from: Int, to: Int) {
                    // Reordering is applied to the manager by index.
                    mVideoEditorManager.swapClips(from, to)
                }

                override fun onAddClick() {
                    openAlbumPicker()
                }

                override fun onDeleteStart() {
                    // Editing on the preview is blocked during a delete gesture and allowed again
                    // when it ends.
                    mCustomGestureFrameLayout.prohibitEditing = true
                }

                override fun onItemsDeleted(beans: List<EditState>) {
                    mCustomGestureFrameLayout.prohibitEditing = false

                    removeEffects(beans)
                }

                override fun onFrameChanged(frame: Int) {
                    frameIndex = frame
                }
            })
            // Dragging is off while the manager is locked.
            editList.setAllowDrag(!um.isLocked())
            editList.setData(clips)
            val clip = currentClip
            // No selection but a remembered clip: onEffectBeanChanged re-selects it, and in this
            // branch this call does not add the list view to the bar.
            if (currentEditorBean == null && clip != null) {
                onEffectBeanChanged(clip)
            } else {
                editList.setCurrentSelectEffectBean(currentEditorBean)
                // Otherwise the gesture selection, possibly null, becomes currentClip.
                currentClip = currentEditorBean
                val lp = LinearLayout.LayoutParams(
                    ScreenUtils.getScreenWidth(),
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                mBottomFunSecondLayout.addView(editList, lp)
            }

            mBottomFunSecondScrollView.setScrollable(false)
        }

        clipListShown = show
    }

    private fun hasEditableEffect(): Boolean {
        val currentClip = currentClip
        return currentClip != null && !currentClip.isMoveMode && currentClip.isVisible
    }

    /**
     * Shows the trim view for a clip in the main row, or returns to clip mode.
     */
    private fun setTrimVisible(visible: Boolean, effectBean: EditState? = null) {
        if (visible) {
            // Already shown with a view: only the bean is updated and the view redrawn.
            if (mTrimShown) {
                // Already shown: only refresh the existing trim view
                mMediaTrimView?.let {
                    it.setEffectBean(effectBean)
                    it.invalidate()
                    return
                }
            }
            val listener = object : View.OnClickListener, MediaTrimView.OnTimeChangeListener {
                override fun onClick(v: View?) {
                    // Back closes trim.
                    if ((v?.tag as? ItemViewHolder) == backTabItem) {
                        setTrimVisible(false)
                    }
                }

                override fun onTouchStart(isStart: Boolean, isEnd: Boolean) {
                    mBottomHorizontalScrollView.setScrollable(false)
                }

                override fun onTimeChanged(
                    isStart: Boolean,
                    isEnd: Boolean,
                    start: Long,
                    end: Long
                ) {
                    // Handles released: scrolling is allowed again.
                    mBottomHorizontalScrollView.setScrollable(true)

                    effectBean?.let {
                        // Times are written back only when the start or end handle moved.
                        // enabled is false during the update.
                        if (isStart || isEnd) {
                            enabled = false
                            // The handles cut the clip's source; the trim view then starts from the cut clip.
                            mVideoEditorManager.trimEffect(it, start, end, isEnd)
                            mMediaTrimView?.setEffectBean(it)
                            enabled = true
                        }
                    }
                }

                override fun onTimeChanging(isStart: Boolean, isEnd: Boolean, time: Long) {
                }
            }
            // The normal bottom tabs are cleared first, and the back tab then gets this listener
            // so the back tab closes trim.
            toggleBottomFunctions(false)
            // After toggleBottomFunctions(false) rebuilds the main items, the back tab is given
            // this listener.
            setupBackTab(true, listener)
            // Without a current clip the main items stay in the row.
            if (currentClip != null) {
                val trimView = (mMediaTrimView ?: MediaTrimView(this).also {
                    mMediaTrimView = it
                }).apply {
                    setArrowColor(ResourceUtils.getColor(R.color.white))
                    setOnTimeChangeListener(listener)
                    setEffectBean(effectBean)
                    layoutParams = LinearLayout.LayoutParams(panelWidth(), ViewGroup.LayoutParams.MATCH_PARENT)
                }

                layoutBottomViews(listOf(trimView), Gravity.START)
            }
        } else {
            // Closing resets the view and reopens clip mode.
            mMediaTrimView?.reset()
            toggleBottomFunctions(true)
        }

        mTrimShown = visible
    }


    /**
     * Photo, gif and webp become image effects and video a video effect; any other type gives
     * null, which callers skip.
     */
    private fun createEffectFromThumbnail(thumbnail: ThumbnailBean, offset: Long): EditState? {
        return when (thumbnail.getType()) {
            EffectTypeIds.EffectType.photoType(), EffectTypeIds.EffectType.gifType(), EffectTypeIds.EffectType.webpType() -> {
                ImageEffectBean.create(thumbnail, offset)
            }

            EffectTypeIds.EffectType.videoType() -> {
                VideoEffectBean.create(thumbnail, offset)
            }

            else -> null
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)

        // Used only when the TimedCache no longer gives the list.
        mRestoredThumbnails = if (savedInstanceState != null)
            savedInstanceState.getParcelableArrayList<ThumbnailBean>(
                SAVE_RESTORE_KEY_THUMBNAILS
            ) else null

        // onCreate already loaded once, so after a recreation the load runs again with the
        // restored list as fallback.
        loadIntentData()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        // Keeps the thumbnail list, including ones added later, for recreation.
        outState?.putParcelableArrayList(SAVE_RESTORE_KEY_THUMBNAILS, mThumbnails)
    }

    /**
     * recover true re-runs this function with false on the pool executor; the false path does the
     * work there.
     */
    private fun loadIntentData(recover: Boolean = true) {
        val intent: Intent? = getIntent()
        if (intent != null) {
            val key = intent.getStringExtra(PICK_DATA_TEMP_STORAGE_KEY)
            if (key != null) {
                if (recover) {
                    // Load the data again off the calling thread
                    class EditAsyncTask() : AsyncTask<Void, Void, Unit>() {
                        override fun doInBackground(vararg params: Void?) {
                            loadIntentData(false)
                        }

                        override fun onPostExecute(result: Unit?) {
                        }
                    }
                    EditAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    return
                }
                // The session is reset before the new data is built.
                EditSession.reset()
                var effectBeanList: MutableList<EditState>? = null
                // The cached list under the key, or else the restored one.
                val thumbnails =
                    TimedCache.take(key) as? ArrayList<ThumbnailBean> ?: mRestoredThumbnails
                mThumbnails = thumbnails
                // Example: durations 3000 and 5000 give offsets 0 and 3001 for the two clips and
                // leave offset at 8002; each clip starts 1 after the previous one ends.
                var offset = 0L
                thumbnails?.let {
                    effectBeanList = ArrayList()
                    for (bean in it) {
                        val effect: EditState? =
                            createEffectFromThumbnail(bean, offset)

                        if (effect != null) {
                            offset += effect.duration + 1L
                        }
                        if (effect != null) {
                            effectBeanList!!.add(effect)
                        }
                    }
                }
                val effectData = EffectData()
                // With nothing converted the manager gets empty effect data.
                if (effectBeanList != null && !effectBeanList!!.isEmpty()) {
                    effectData.setEffects(effectBeanList!!)
                }
                mVideoEditorManager.setEffectData(effectData)

                // View setup: the tracks and the theme go to the preview and the strip.
                Runnable {
                    mCustomGestureFrameLayout.setTracks(
                        mVideoEditorManager.getMainTrack(),
                        mVideoEditorManager.getSubTrack()
                    )
                    val theme = mVideoEditorManager.themeEffect()
                    if (theme != null) {
                        mCustomGestureFrameLayout.setThemeBean(theme)
                    }
                    // The strip gets the same tracks, so both views show one timeline.
                    mEffectEditLayout.setTracks(
                        mVideoEditorManager.getMainTrack(),
                        mVideoEditorManager.getSubTrack()
                    )
                }.apply {
                    // The track views may not be laid out yet when loading finishes. In that case
                    // the setup is deferred until layout is ready instead of running now.
                    // The load runs on a worker thread, so the views are touched only from their own thread.
                    if (mCustomGestureFrameLayout.isLaidOut && Looper.myLooper() == Looper.getMainLooper()) {
                        this.run()
                    } else {
                        mCustomGestureFrameLayout.post(this)
                    }
                }
            }
        }
    }

    private fun addThumbnail(data: ThumbnailBean) {
        // Kept in mThumbnails so that a recreation includes it.
        mThumbnails?.add(data)
        // Offset 0; an unsupported type adds nothing.
        val editData = createEffectFromThumbnail(data, 0L)
        if (editData != null) {
            mVideoEditorManager.addEffect(editData)
            refreshEditState()
        }
    }

    /**
     * A null or -1 index adds a new music group at the playhead; an index the manager finds
     * replaces that effect's song.
     */
    private fun applyMusicEffect(songInfo: SongInfo?, index: Int? = null, merge: Boolean = false, muted: Boolean = false) {
        val song = songInfo ?: return
        val existingEffect: EditState? = index?.takeIf { it != -1 }?.let { idx ->
            mVideoEditorManager.findEffect(idx)
        }
        if (existingEffect == null) {
            val curTime = mVideoEditorManager.currentTime
            // A new group starts at the current time; it is added to the manager and the strip,
            // bound, and opened in the trim panel.
            currentMusicEffect = EffectGroup.create(song, curTime, muted)
            mVideoEditorManager.addAudioEffect(currentMusicEffect!!)
            mEffectEditLayout.addEffect(currentMusicEffect!!, curTime)
            mEffectEditLayout.bindEffect(currentMusicEffect!!)
            showTrimPanel(true, currentMusicEffect)
        } else {
            // A found effect that is not a music group falls back to currentMusicEffect; with
            // neither, nothing happens.
            val musicEffect = (existingEffect as? EffectGroup) ?: currentMusicEffect
            if (musicEffect != null) {
                // The old song info is copied before it is overwritten. The replace action then
                // carries the old song as oldValue and the new one as newValue.
                val oldMusic = musicEffect.getSongInfo()?.copy()
                musicEffect.setSongInfo(song)
                musicEffect.setMuted(muted)
                currentMusicEffect = musicEffect
                currentMusicEffect?.setPlayOffset(0)
                mCustomGestureFrameLayout.refreshEffect(musicEffect)
                mEffectEditLayout.bindEffect(musicEffect)
                showTrimPanel(true, musicEffect)
                updatePlayPauseIcon(false, musicEffect)
                val action = PayloadAction(musicEffect)
                action.type = ActionType.TYPE_REPLACE
                action.oldValue = oldMusic
                action.newValue = song
                onAction(action)
            }
        }
    }




    private var mVolumePanelShown: Boolean = false
    private var mHighLightViewIndex: Int = 0

    private var mBottomTabHolder: ItemViewHolder? = null
    private lateinit var mLayoutBottomThemeSecond: ViewGroup
    private lateinit var mLayoutBottomMusic: ViewGroup
    private var mViewSecondLayout: LinearLayout? = null
    private var mHasChanged: Boolean = false

    /**
     * Adds a sticker at the playhead. data is a path or a bitmap, and name is the pack key whose
     * registry entry says whether the sticker is animated. The new sticker becomes the selection.
     */
    private fun applyEffect(data: Any?, name: String) {
        val effectTime = mVideoEditorManager.currentTime
        val bean = ResourceRegistry.getItems()[name]
        val effect = StickerEditorBean.create(data, effectTime, bean != null && bean.isAnimated())
        mVideoEditorManager.addEffect(effect)
        mCustomGestureFrameLayout.addTarget(effect)
        mCustomGestureFrameLayout.setCurrentEditorBean(effect)
        mEffectEditLayout.addEffect(effect, effectTime)
        mEffectEditLayout.bindEffect(effect)
    }

    /**
     * Adds an empty text at the playhead and selects it, so the text menu opened next edits it.
     */
    private fun addTextEffect() {
        mVideoEditorManager.attachGesture(mCustomGestureFrameLayout)
        val time = mVideoEditorManager.currentTime
        val bean = OpacityEditorBean.create("", time)
        mVideoEditorManager.addEffect(bean)
        mCustomGestureFrameLayout.addTarget(bean)
        mCustomGestureFrameLayout.setCurrentEditorBean(bean)
        mEffectEditLayout.addEffect(bean, time)
        mEffectEditLayout.bindEffect(bean)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 10002 returns a picked song, 10003 returns picked media thumbnails
        when (requestCode) {
            // 10001 is ignored.
            10001 -> {
            }
            10002 -> {
                if (resultCode == RESULT_OK && data != null) {
                    val songInfo = data.getParcelableExtra<Parcelable>("pick_data") as? SongInfo
                    // Without pick_data the data URI is required, since data.data!! throws when it
                    // is missing.
                    val path = if (songInfo == null) {
                        data.data!!.toString()
                    } else {
                        songInfo.path
                    }
                    val info = songInfo ?: SongInfo.CREATOR.fromPath(this, path)
                    val extraInfo = data.getBundleExtra("extra_info")
                    // A missing extra_info or id gives -1, which adds a new music effect.
                    applyMusicEffect(info, extraInfo?.getInt("replace_effect_id", -1) ?: -1)
                }
            }
            10003 -> {
                val pickedData = data?.getParcelableArrayListExtra<ThumbnailBean>("picked_data")
                // The loading indicator is shown and mNeedResumeEffect cleared only when at least one
                // picked item is a video. onTimelineChanged sets mNeedResumeEffect back to true and
                // hides the loading indicator.
                val videos = pickedData?.filter { it.type == EffectTypeIds.EffectType.videoType() }
                if ((videos?.size ?: 0) > 0) {
                    toggleLoading(true)
                    mNeedResumeEffect = false
                }
                // Thumbnails are added in pick order. When clipListShown is set, the bottom functions
                // and second layout are refreshed after each one.
                pickedData?.forEach {
                    addThumbnail(it)
                    if (clipListShown) {
                        toggleBottomFunctions(true)
                        updateSecondLayout(true, force = true)
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters first, then releases the manager, the saving overlay and the ad.
        OnlineConfigManager.getInstance().removeListener(this)
        mVideoEditorManager.release()
        savingView?.release()
        closeAd()
    }

    override fun finish() {
        // Stops the music preview before finishing.
        val runnable = Runnable {
            updatePlayPauseIcon(false, playingMusicEffect)
            super.finish()
        }
        // No edits and no undo history: finish at once.
        if (!mVideoEditorManager.hasEdits() && !mVideoEditorManager.canRevert()) {
            runnable.run()
            return
        }
        // Unsaved work: ask before leaving
        val okListener: () -> Unit = { runnable.run() }
        // Otherwise the user confirms; the positive button discards the edits and finishes.
        AlertDialogs.show(
            this,
            R.string.video_edit_dialog_exit_editor_tips,
            R.string.video_edit_dialog_exit_editor_desc,
            R.string.video_edit_dialog_exit_editor_cancel,
            R.string.video_edit_dialog_exit_editor_discard,
            okListener
        )
    }

    override fun pausePlayback() {
        mVideoEditorManager.pause()
    }

    override fun seekTo(position: Long) {
        mVideoEditorManager.seekTo(position)
    }

    override fun onPlay() {
        mVideoEditorManager.play()
    }

    override fun execute() {
        // Edit state is refreshed before the undo/redo buttons follow it.
        refreshEditState()
        // Sets the undo and redo look.
        updateHistoryButtons()
        // The clip list is rebuilt only when it is shown and mHasChanged is false.
        if (clipListShown && !mHasChanged) {
            toggleBottomFunctions(true)
            updateSecondLayout(true, force = true)
        }
    }

    // The manager calls execute() after every recorded action, so nothing is exported here; the
    // save button's undo/redo neighbours follow the new history until the user saves.
    private fun updateHistoryButtons() {
        updateRevertRestoreAlpha()
    }

    override fun onActionApplied(action: BaseAction?, undo: Boolean, redo: Boolean) {
        // An undo or redo moved the history, so the two buttons show what is left of it.
        updateRevertRestoreAlpha()
        // A null action only refreshes the buttons.
        if (action == null) return

        if (action is PayloadAction) {
            when (action.type) {
                ActionType.TYPE_REPLACE -> {
                    // The target holds the effect identity, used to find the live group.
                    val effectId = action.target
                    if (effectId != null) {
                        val group = mVideoEditorManager.findEffect(effectId.identity) as? EffectGroup
                        if (group != null) {
                            // appliedValue is the song written back for this undo or redo.
                            val songInfo = action.appliedValue as? SongInfo
                            if (songInfo != null) {
                                group.setSongInfo(songInfo)
                                // While the music panels are open, the volume panel reopens for
                                // the group and its preview stops.
                                if (audioEditing) {
                                    showVolumePanel(true, group)
                                    updatePlayPauseIcon(false, group)
                                }
                            }
                        }
                    }
                }
                ActionType.TYPE_TEXT_BACKGROUND -> {
                    val bean = action.target as? OpacityEditorBean
                    if (bean != null) {
                        // appliedValue must be an Int for the text background, color, align and
                        // opacity types, because the cast throws otherwise.
                        bean.setBackgroundType(action.appliedValue as Int)
                        if (fontEditMenuShown) {
                            updateFontTypeIcon()
                        }
                    }
                }
                ActionType.TYPE_COLOR -> {
                    val bean = action.target as? OpacityEditorBean
                    if (bean != null) {
                        bean.setColor(action.appliedValue as Int)
                        bean.setSecondaryColor(action.appliedValue as Int)
                    }
                }
                ActionType.TYPE_TEXT_ALIGN -> {
                    val bean = action.target as? OpacityEditorBean
                    if (bean != null) {
                        bean.setTextAlign(action.appliedValue as Int)
                    }
                }
                ActionType.TYPE_OPACITY -> {
                    val bean = action.target as? OpacityEditorBean
                    if (bean != null) {
                        bean.setOpacity(action.appliedValue as Int)
                    }
                }
                ActionType.TYPE_FORMAT -> {
                    // onRatioSelected's ratio (appliedValue; null before the first choice) comes back;
                    // frame or crop stays as it is.
                    mCustomGestureFrameLayout.applyRatio(mCustomGestureFrameLayout.ratioType, action.appliedValue as? AspectRatio)
                    updateRatioSelection()
                }
                else -> {}
            }
        } else if (action is MultiListAction) {
            when (action.type) {
                ActionType.TYPE_VOLUME_CHANGE -> {
                    val group = action.target as? EffectGroup
                    // temps hold [original, soundtrack] in the order VolumeSeekListener wrote
                    // them; a null entry leaves that track alone.
                    val payload = action.temps
                    val foregroundVolume = payload?.get(0) as? Int
                    val backgroundVolume = payload?.get(1) as? Int

                    foregroundVolume?.let {
                        // The foreground value is kept in originalVolume and the background
                        // value in soundtrackVolume.
                        originalVolume = it
                        mVideoEditorManager.setOriginalVolume(it)
                    }
                    backgroundVolume?.let {
                        soundtrackVolume = it
                        group?.setVolume(it)
                    }
                    if (mVolumePanelShown) {
                        showVolumePanel(true, group)
                    }
                }
                // temps hold [item, plugin]; fromHistory true keeps the replay out of the history.
                ActionType.TYPE_THEME -> {
                    val payload = action.temps
                    val config = payload?.get(0) as? OnlineItem
                    val plugin = payload?.get(1) as? IThemePlugin

                    applyThemeSelection(config, plugin)
                    applyTheme(config, plugin, true)
                }
                ActionType.TYPE_FONT_CHANGE -> {
                    // applyFont records a copy, so the live text is found by identity; temps holds
                    // the font key at index 0 and the font name at index 1.
                    val bean = action.target?.let { mVideoEditorManager.findEffect(it.identity) } as? OpacityEditorBean
                    if (bean != null) {
                        bean.setFontKey(action.temps?.get(0) as? String)
                        bean.setFontName(action.temps?.get(1) as? String)
                    }
                }
                else -> {}
            }
        } else if (action is DurationAction) {
            // The recorded copy's range is copied into the live effect found by identity.
            if (action.type == ActionType.TYPE_DURATION) {
                val bean = action.target ?: return
                val effect = mVideoEditorManager.findEffect(bean.identity) ?: return
                effect.copyFrom(bean)
                refreshEditState()
            }
        } else if (action is AddAction) {
            // Undoing an add closes what was open for it: the music panels for a group, the text
            // menu for a text.
            if (undo) {
                val bean = action.target
                if (bean is EffectGroup) {
                    if (audioEditing) {
                        showVolumePanel(false, null)
                        showBottomMusicList(false)
                    }
                } else if (bean is OpacityEditorBean) {
                    if (fontEditMenuShown) {
                        setFontEditMenu(false)
                    }
                } else if (currentClip?.identity == bean?.identity) {
                    // A removed clip leaves the strip and the selection too, as on the delete tab.
                    mEffectEditLayout.bindEffect(null)
                    mCustomGestureFrameLayout.setCurrentEditorBean(null)
                    currentClip = null
                }
            } else if (redo) {
                // Redo opens the panel for the re-added effect.
                showEffectPanel(action.target)
            }
        }

        // The preview applies the action after the activity's state is updated.
        mCustomGestureFrameLayout.onActionApplied(action)

        if (mTrimShown) {
            // The trim layout is re-shown for currentClip, not for the effect the action
            // touched.
            setTrimVisible(true, currentClip)
        }
        if (clipListShown) {
            toggleBottomFunctions(true)
            // The open clip list is rebuilt from the model, as execute() does after a new action.
            updateSecondLayout(true, force = true)
        }
    }

    override fun onTimelineChanged() {
        // Marks the timeline as loaded, draws the current frame and hides the loading view from
        // onCreate or from a video pick.
        mNeedResumeEffect = true
        val time = mVideoEditorManager.currentTime
        mVideoEditorManager.renderFrame(time, mCustomGestureFrameLayout, false)
        toggleLoading(false)
    }

    override fun onAction(action: BaseAction) {
        // Every edit path records its action here.
        mVideoEditorManager.recordAction(action)
    }

    /**
     * Closes every panel, then opens the one for the effect's type; currentEditorBean is set first
     * so those panels read the new effect.
     */
    private fun showEffectPanel(effect: EditState?) {
        currentEditorBean = effect
        setTrimVisible(false)
        toggleBottomFunctions(false)
        setFontEditMenu(false)
        showVolumePanel(false, null)
        setBottomStickerVisible(false)
        setFrameCropMenu(false)
        showEditTabs(false)

        // Clip mode opens for any visible effect before its own menu.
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






    private lateinit var mFunctionContainer: ViewGroup
    private var fullScreenMode = false
    private lateinit var mRevertAndRestoreLayout: ViewGroup
    private lateinit var mTitlePanel: ViewGroup



    /**
     * Refreshes manager, strip and preview, redraws the frame once loaded, and updates the play
     * icon, the undo/redo look and the save badge.
     */
    private fun refreshEditState() {
        mVideoEditorManager.refresh()
        mEffectEditLayout.refresh()
        mCustomGestureFrameLayout.refresh()
        if (mNeedResumeEffect) {
            mVideoEditorManager.renderFrame(mVideoEditorManager.currentTime, mCustomGestureFrameLayout, false)
        }
        if (mVideoEditorManager.isPlaying) {
            showPauseIcon()
        } else {
            showPlayIcon()
        }
        updateRevertRestoreAlpha()

        // The premium badge shows only when the edit needs premium, nothing is bought and the
        // offer was shown.
        if (mVideoEditorManager.needsPremium() && !BillingPrefs.isPurchased() && BillingPrefs.isOfferShown()) {
            val premiumDrawable = resources.getDrawable(R.drawable.icon_setting_premium)
            val w = premiumDrawable.intrinsicWidth
            val h = premiumDrawable.intrinsicHeight
            val margin = ScreenUtils.dpToPx(10f)
            // The bounds are shifted left by 10 dp; example: a 60 px icon at 3 px per dp gets
            // bounds from -30 to 30.
            premiumDrawable.setBounds(-margin, 0, w - margin, h)
            mBtnSave.setCompoundDrawables(premiumDrawable, null, null, null)
        } else {
            mBtnSave.setCompoundDrawables(null, null, null, null)
        }
    }

    override fun onEffectSelected(bean: EditState) {
        // A transition opens the theme part editor; its index is used as funType, which
        // showBottomFun maps 1, 2 and 3 to intro, cut-to and outro.
        if (bean is TransitionBean) {
            mEffectEditLayout.bindEffect(bean)
            showBottomFun(true, bean.index, bean)
        } else {
            showEffectPanel(bean)
            mEffectEditLayout.bindEffect(bean)
            mCustomGestureFrameLayout.setCurrentEditorBean(bean)
        }
    }

    override fun onEffectBeanChanged(bean: EditState) {
        showEffectPanel(bean)
        mEffectEditLayout.bindEffect(bean)
        mCustomGestureFrameLayout.setCurrentEditorBean(bean)
    }

    override fun clearSelection() {
        showEffectPanel(null)
        mEffectEditLayout.bindEffect(null)
        mCustomGestureFrameLayout.setCurrentEditorBean(null)
    }

    /**
     * Redraws the current frame; with a bean, records its timing change and refreshes.
     */
    override fun commitEffect(bean: EditState?, resume: Boolean, fromUser: Boolean) {
        mVideoEditorManager.renderFrame(mVideoEditorManager.currentTime, mCustomGestureFrameLayout, false)
        bean?.let {
            syncEffectTiming(it)
            refreshEditState()
        }
    }

    /**
     * Records a timing change as a pair of DurationActions: the parent holds a copy with the
     * strip's previous start and end, the recorded one a copy with the current range. Example: a
     * move from 1000–3000 to 2000–4000 keeps 1000–3000 in the parent and 2000–4000 in the child.
     */
    private fun syncEffectTiming(effect: EditState) {
        val oldState = effect.copy()
        oldState.range.start = mEffectEditLayout.prevDstStartTime
        oldState.range.end = mEffectEditLayout.prevDstEndTime
        val action = DurationAction(oldState)
        val newAction = DurationAction(effect.copy())
        newAction.parent = action
        onAction(newAction)
    }

    override fun onEditorRefresh() {
        refreshEditState()
    }

    /**
     * Only gesture moves are recorded, and the trim view follows currentClip while it is shown.
     */
    override fun updateEffectTime(effect: EditState, targetTime: Long, newEnd: Long?, isGesture: Boolean) {
        mVideoEditorManager.moveEffect(effect, targetTime, newEnd)
        refreshEditState()
        if (isGesture) {
            syncEffectTiming(effect)
            if (mTrimShown) setTrimVisible(true, currentClip)
        }
    }

    override fun updateEffectRange(effect: EditState, newStart: Long, newEnd: Long, adjustEnd: Boolean) {
        // Range changes made here are not recorded.
        mVideoEditorManager.setEffectRange(effect, newStart, newEnd, adjustEnd)
        refreshEditState()
        if (mTrimShown && enabled) setTrimVisible(true, currentClip)
    }

    override fun openAlbumPicker() {
        // 10003 is the request code under which onActivityResult reads the picked thumbnails;
        // pickLimit is passed to the picker.
        AlbumActivity.launch(this, "dlakjsot", mVideoEditorManager.pickLimit, 10003)
    }

    override fun removeEffect(effect: EditState) {
        updatePlayPauseIcon(false, playingMusicEffect)
        mVideoEditorManager.detachGesture(mCustomGestureFrameLayout)
        // Both callers (the music panel's delete item, the delete tab's confirm) expect the
        // effect gone afterwards, so it leaves the project and the selection here.
        mVideoEditorManager.removeEffects(listOf(effect.identity))
        mCustomGestureFrameLayout.setCurrentEditorBean(null)
        // The list's rebuild would re-select a clip still held here.
        currentClip = null
        if (clipListShown) {
            toggleBottomFunctions(true)
        }
        refreshEditState()
    }

    /**
     * Removes the effect only after confirmation, then runs callback.
     */
    private fun deleteEffect(effect: EditState, callback: Runnable?) {
        val okListener: () -> Unit = {
            removeEffect(effect)
            callback?.run()
        }
        AlertDialogs.show(this, R.string.video_edit_dialog_del_effect_desc,
            -1, R.string.video_edit_dialog_btn_cancel, R.string.video_edit_dialog_btn_yes, okListener)
    }

    fun removeEffects(effects: List<EditState>) {
        val ids = effects.map { it.identity }
        // The selection and the list are updated only when the manager reports a removal.
        if (mVideoEditorManager.removeEffects(ids)) {
            // A removed clip leaves the selection too, as on the delete tab.
            if (currentClip?.identity in ids) {
                mCustomGestureFrameLayout.setCurrentEditorBean(null)
                currentClip = null
            }
            if (clipListShown) {
                toggleBottomFunctions(true)
            }
            refreshEditState()
        }
    }

    private fun updateRevertRestoreAlpha() {
        if (mVideoEditorManager.canRevert()) mBtnRevert.alpha = 1.0f else mBtnRevert.alpha = 0.2f
        if (mVideoEditorManager.canRestore()) mBtnRestore.alpha = 1.0f else mBtnRestore.alpha = 0.2f
    }

    private fun toggleFullScreen() {
        fullScreenMode = !fullScreenMode
        // Entering full screen blocks editing, clears the selection and hides the function area,
        // undo/redo and the title bar.
        if (fullScreenMode) {
            mCustomGestureFrameLayout.prohibitEditing = true
            mCustomGestureFrameLayout.setCurrentEditorBean(null)
            mEffectEditLayout.bindEffect(null)
            mFunctionContainer.visibility = View.GONE
            mBtnFullScreen.setImageResource(R.drawable.icon_edit_contract)
            mRevertAndRestoreLayout.visibility = View.GONE
            mTitlePanel.visibility = View.GONE
            mVideoEditorManager.attachGesture(mCustomGestureFrameLayout)
            mVideoEditorManager.setFullScreenMode(false)
        } else {
            mCustomGestureFrameLayout.prohibitEditing = false
            mFunctionContainer.visibility = View.VISIBLE
            mBtnFullScreen.setImageResource(R.drawable.icon_edit_pusher)
            mRevertAndRestoreLayout.visibility = View.VISIBLE
            mTitlePanel.visibility = View.VISIBLE
            if (mVideoEditorManager.isFullScreenAllowed) {
                mVideoEditorManager.setFullScreenMode(true)
            }
        }
        mVideoEditorManager.detachGesture(mCustomGestureFrameLayout)
    }

    override fun onSave(quality: SaveDialog.Quality) {
        mVideoEditorManager.attachGesture(mCustomGestureFrameLayout)
        // Only effects that start inside the timeline, have a positive length and are not in move
        // mode are exported.
        val duration = mVideoEditorManager.timeline.duration
        val videoEffects = mVideoEditorManager.timeline.effects
            .filter { !it.isMoveMode && it.range.start < duration && it.range.duration > 0 }
            .toMutableList()
        val audioEffects = mVideoEditorManager.audioTimeline.effects
            .filter { !it.isMoveMode && it.range.start < duration && it.range.duration > 0 }
        videoEffects.addAll(audioEffects)

        // The audio effects were merged into videoEffects, so this is the same as videoEffects
        // being non-empty; with nothing to export, nothing happens.
        if (videoEffects.isNotEmpty() || audioEffects.isNotEmpty()) {
            // Gate id 1. When the gate says no ad can show, the save is tracked, which also
            // creates adLoader.
            val shouldShowAd = InterstitialGate.Builder().addId(1).canShow(this)
            if (!shouldShowAd) {
                trackSaveEvent()
            }
            // The overlay's timeout is the timeline duration.
            showSaving(true, timeout = mVideoEditorManager.timeline.duration)
            // shouldShowAd becomes exportVideo's share flag.
            exportVideo(shouldShowAd, quality)
        }
    }





    private var themeItem: ItemViewHolder? = null


















    /**
     * Created by trackSaveEvent; showAdThen and closeAd do nothing while it is null.
     */
    private var adLoader: AdLoader? = null

    /**
     * Exports to a new file off the main thread. On finish it builds a thumbnail, completes the
     * saving overlay and then shares, first trying an ad when share is false.
     */
    @Suppress("DEPRECATION")
    fun exportVideo(share: Boolean, quality: SaveDialog.Quality) {
        val dstFile = FileUtils.getExportFile(applicationContext, FileUtils.EXPORT_TYPE_VIDEO, false)
        // No target file means no export.
        if (dstFile != null) {
            object : AsyncTask<Void, Void, ExportResult>() {
                @Suppress("DEPRECATION")
                override fun onPreExecute() {
                    super.onPreExecute()
                }

                override fun doInBackground(vararg params: Void): ExportResult? {
                    // The theme is exported only when there is a clip.
                    val themeEffect = if (mVideoEditorManager.hasClip) mVideoEditorManager.themeEffect() else null
                    val startTime = System.currentTimeMillis()
                    val src = mVideoEditorManager.sourceParam()
                    // The ratio the preview shows: the latest of the user's choice and the theme's.
                    val dst = mCustomGestureFrameLayout.ratio ?: mVideoEditorManager.targetParam()
                    val gestureLayout = mCustomGestureFrameLayout
                    VideoExporter.export(themeEffect,
                        src, dst, gestureLayout, dstFile.absolutePath, quality, object : VideoExporter.Listener {
                            override fun onStart() {

                            }

                            // The result is handled on the main thread.
                            override fun onFinish(result: ExportResult) {
                                if (DebugUtils.isDebug()) {
                                    LogHelper.log(classTag, "save run time: ${System.currentTimeMillis() - startTime}")
                                }
                                runOnUiThread {
                                    var succeeded = false
                                    // A cancelled export yields no thumbnail. CODE_OK is the only
                                    // success case. Any other code leaves succeeded false, so no
                                    // share action is built.
                                    val thumbBitmap = if (result.code != ExportResult.CODE_CANCELLED) {
                                        val bitmap = if (result.code == ExportResult.CODE_OK) {
                                            var bitmap: Bitmap? = null
                                            if (!mVideoEditorManager.hasClip) {
                                                // Without a clip, a frame is taken from the manager
                                                // and scaled to the preview's video rect; otherwise,
                                                // or when that gives null, the thumbnail is loaded
                                                // from the exported file.
                                                bitmap = mVideoEditorManager.getFrameAt(100, gestureLayout)
                                            }
                                            val thumb = if (bitmap == null) {
                                                BitmapUtils.loadBitmap(dstFile.absolutePath, 1)
                                            } else {
                                                BitmapUtils.scaleBitmap(bitmap,
                                                    gestureLayout.getVideoRect().width(),
                                                    gestureLayout.getVideoRect().height(),
                                                    0)
                                            }
                                            succeeded = true
                                            thumb
                                        } else {
                                            null
                                        }
                                        bitmap
                                    } else {
                                        null
                                    }

                                    val saving = Runnable {
                                        val shareAction = if (succeeded) {
                                            Runnable {
                                                val targetFilePath = dstFile.absolutePath
                                                // The broadcast asks the media scanner to add the
                                                // new file to the media store before sharing.
                                                sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                                    Uri.fromFile(File(targetFilePath))))
                                                ShareActivity.share(this@VideoEditorActivity,
                                                    thumbBitmap,
                                                    targetFilePath, share)
                                            }
                                        } else {
                                            null
                                        }
                                        // When share is false, showAdThen runs first and shares on
                                        // exit; if it cannot show, sharing runs at once.
                                        if (!share) {
                                            if (!showAdThen(shareAction))
                                                shareAction?.run()
                                        } else {
                                            shareAction?.run()
                                        }
                                    }
                                    showSaving(false, animate = true, callback = saving)
                                }
                            }

                        })
                    // The result comes through the listener, so doInBackground returns null.
                    return null
                }

                @Suppress("DEPRECATION")
                override fun onPostExecute(result: ExportResult?) {
                    super.onPostExecute(result)
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Handles the main items, the title bar and the undo, redo, play and full-screen buttons; the
     * back tab with its default listener returns to the main items.
     */
    override fun onClick(v: View?) {
        val id = v?.id
        when (id) {
            backTabItem?.rootId -> initBottomItems()
            themeItem?.rootId -> showBottomThemes(true)
            musicItem?.rootId -> {
                val curEffect = currentMusicEffect
                // An existing, non-editable music group is selected and its panel opened;
                // otherwise the list opens, merging into the group when one exists.
                if (curEffect != null && !curEffect.isEditable) {
                    mCustomGestureFrameLayout.setCurrentEditorBean(curEffect)
                    mEffectEditLayout.bindEffect(curEffect)
                }

                val musicEffect = currentMusicEffect
                if (musicEffect != null && !musicEffect.isEditable) {
                    showMusicPanel(true, curEffect)
                } else {
                    showBottomMusicList(true, curEffect != null, curEffect)
                }
            }
            formatItem?.rootId -> setFrameCropMenu(true)
            stickerItem?.rootId -> setBottomStickerVisible(true)
            textItem?.rootId -> {
                // The text item adds a new empty text before the menu opens.
                addTextEffect()
                setFontEditMenu(true)
            }
            trimItem?.rootId -> toggleBottomFunctions(true)
            R.id.back -> {
                finish()
            }
            R.id.save -> {
                mVideoEditorManager.pause(mCustomGestureFrameLayout)
                updatePlayPauseIcon(false, playingMusicEffect)

                // A locked theme sends users who have not paid to billing when billing is
                // available; otherwise the quality dialog opens.
                if (mVideoEditorManager.isThemeLocked() && !BillingPrefs.isPurchased() && BillingPrefs.isBillingAvailable()) {
                    BillingActivity.start(this@VideoEditorActivity, "video-edit-theme")
                } else {
                    mSaveDialog.show()
                }
            }
            R.id.iv_revert -> {
                if (mVideoEditorManager.canRevert()) {
                    // After undo or redo, playback resumes from the current time.
                    mVideoEditorManager.revertEditor(this, this)
                    val pos = mVideoEditorManager.currentTime
                    mVideoEditorManager.play(pos, mCustomGestureFrameLayout, false)
                }
            }
            R.id.iv_restore -> {
                if (mVideoEditorManager.canRestore()) {
                    mVideoEditorManager.restoreEditor(this, this)
                    val pos = mVideoEditorManager.currentTime
                    mVideoEditorManager.play(pos, mCustomGestureFrameLayout, false)
                }
            }
            R.id.iv_play -> {
                if (mVideoEditorManager.isPlaying) {
                    mVideoEditorManager.pause(mCustomGestureFrameLayout)
                } else {
                    // Playing clears the selection first and stops any music preview.
                    mEffectEditLayout.bindEffect(null)
                    mCustomGestureFrameLayout.setCurrentEditorBean(null)
                    val pos = mVideoEditorManager.currentTime
                    mVideoEditorManager.play(pos, mCustomGestureFrameLayout, true)
                    updatePlayPauseIcon(false, playingMusicEffect)
                }
            }
            R.id.iv_full_screen -> {
                toggleFullScreen()
            }
        }
    }

    /**
     * Rebuilds clip mode if it is shown, then passes the current and previous effect ids to
     * mergeEffectIds and refreshes the buttons when that returns true.
     */
    override fun onEffectIdsChanged(prevEffectBeanIds: List<Int>) {
        toggleBottomFunctions(clipListShown)
        updateSecondLayout(clipListShown, force = true)
        val ids = mVideoEditorManager.getEffects().map {
            it.identity
        }
        if (mVideoEditorManager.mergeEffectIds(ids, prevEffectBeanIds)) {
            updateRevertRestoreAlpha()
        }
    }

    override fun onBackPressed() {
        // Back during saving cancels the export instead of leaving.
        if (savingView?.visibility == View.VISIBLE) {
            showSaving(false, true)
        } else {
            super.onBackPressed()
        }
    }

    override fun onOnlineDataLoaded() {
        // A pending refresh only reopens the themes panel while themeBarShown is set.
        if (themeBarShown) {
            showBottomThemes(true)
        }
    }

    private fun trackSaveEvent() {
        if (adLoader == null) {
            adLoader = AdLoader()
        }
        // Tracks the editor_save event with the interstitial config.
        adLoader?.track("editor_save", AdConfigFactory.createInterstitialConfig())
    }

    private fun showAdThen(onExitAction: Runnable?): Boolean {
        // Returns false when there is no loader, so the caller runs the exit action itself.
        return adLoader?.show(this, onExitAction) ?: false
    }


    private fun closeAd() {
        adLoader?.close()
    }

    /**
     * Tag of a transition item: the cut type and an optional transition bean. As a data class,
     * equality compares both.
     */
    data class CutTo(val cutType: String, val effectBean: TransitionBean?)


}
