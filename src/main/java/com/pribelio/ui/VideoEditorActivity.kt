package com.pribelio.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.android.absbase.utils.DensityUtils
import com.android.absbase.utils.ResourceUtils
import com.downloader.core.task.Downloader
import com.pribelio.R
import com.pribelio.app.Base2Activity
import com.pribelio.function.AspectRatio
import com.pribelio.function.editor.EditListener
import com.pribelio.function.editor.EditorCallback
import com.pribelio.function.editor.EditorListener
import com.pribelio.function.editor.VideoEditorManager
import com.pribelio.function.editor.action.ActionHistory
import com.pribelio.function.editor.action.ActionTarget
import com.pribelio.function.editor.core.EditState
import com.pribelio.function.editor.core.EffectGroup
import com.pribelio.function.online.OnlineConfigManager
import com.pribelio.function.online.OnlineItem
import com.pribelio.function.process.core.FunctionListener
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

/**
 * The activity acts as its own listener for many callbacks. In onCreate() it hands itself to the
 * editor manager and to the online config singleton.
 */
public class VideoEditorActivity : Base2Activity(), View.OnClickListener, FunctionListener, EditorListener, EditorCallback, ActionTarget,
    ActionHistory.Action, ActionHistory.ActionListener, EditListener, OnlineConfigManager.OnlineDataListener, SaveDialog.SaveListener, EffectEditLayout.Listener, CustomGestureFrameLayout.Listener {
    private var adjustPanel: ItemViewHolder? = null
    private var actionButtonPanel: RelativeLayout? = null
    private var controlContainer: ViewGroup? = null
    private var lightingPanel: ItemViewHolder? = null
    private var contrastPanel: ItemViewHolder? = null
    private var funType : Int = 0
    private var fontPreview: FontView? = null
    private var colorsPanel: ItemViewHolder? = null
    private var bottomFunSecondScrollView: IndicativeHorizontalScrollView? = null
    private var effectList: EffectListView? = null
    private var shadowsPanel: ItemViewHolder? = null
    private var bottomContainer: ViewGroup? = null
    /**
     * This lateinit field, and the others like it, must be assigned before first read. Here that
     * happens in onCreate().
     */
    private lateinit var mVideoEditorManager: VideoEditorManager
    private var mNeedResumeEffect: Boolean = false
    private var highlightsPanel: ItemViewHolder? = null
    private var optionColorPanel: ItemViewHolder? = null
    private var changed: Boolean = false
    private var saturationPanel: ItemViewHolder? = null
    private var mTrimShown: Boolean = false
    private lateinit var mBottomHorizontalScrollView: IndicativeHorizontalScrollView
    private var sharpnessPanel: ItemViewHolder? = null
    private var temperaturePanel: ItemViewHolder? = null
    private var fadePanel: ItemViewHolder? = null
    private var isCancelEdit: Boolean = false
    private var downloader: Downloader? = null
    private var bottomContainer2: ViewGroup? = null
    private var vignettePanel: ItemViewHolder? = null
    private var firstOfTimeGroup: EffectGroup? = null
    private var grainPanel: ItemViewHolder? = null
    private var cropPanel: ItemViewHolder? = null
    private var rotatePanel: ItemViewHolder? = null
    private var flipPanelH: ItemViewHolder? = null
    private var flipPanelV: ItemViewHolder? = null
    private var colorView: ColorView? = null
    private var ratiosPanel: ItemViewHolder? = null
    private var multiPanels = false
    private var fontEditMenuShown: Boolean = false
    private var stickerPanel: ItemViewHolder? = null
    private var frameMenuShown: Boolean = false
    private var backButton: ImageView? = null
    private var bottomContainer3: ViewGroup? = null
    private var filterPanel: ItemViewHolder? = null
    private var btnSave: TextView? = null
    private var durationTextView: TextView? = null
    private var savingView: SavingVideoView? = null
    private var audioEditing : Boolean = false
    private var currentIndex: Int = 0
    private var editPanel: ItemViewHolder? = null
    private var adjustemPanel: ItemViewHolder? = null
    private var textSeekBar: CircleSeekBar? = null
    private var secondOfTimeGroup: EffectGroup? = null
    private var musicPanel: ItemViewHolder? = null
    private var saveDialog: SaveDialog? = null
    private var currentItemBean: OnlineItem? = null
    private var opacityTextView: TextView? = null
    private var mThumbnails: java.util.ArrayList<ThumbnailBean>? = null
    private lateinit var mEffectEditLayout: EffectEditLayout
    private var textPanel: ItemViewHolder? = null
    private var currentClip: EditState? = null
    private var currentAudioEffect: EditState? = null
    private var isInitDefultLayout: Boolean = false
    private var templatePanel: ItemViewHolder? = null
    private var frameIndex = 0
    private var progressSeekBar: CircleSeekBar? = null
    private var songOffset : Int = 0
    private var backIcon: ImageView? = null
    private var loading = false
    private var templateRatiosPanel: ItemViewHolder? = null
    private var lastSelectedRatioHolder: ItemViewHolder? = null
    private var currentSong: String? = null
    private var btnRestore: ImageView? = null
    private var bottomFunLayout: LinearLayout? = null
    private var soundtrackTextView: TextView? = null
    private var controlPanelContainer: ViewGroup? = null
    private var currentUIIndex: Int? = null
    private var controlButtonPanel: RelativeLayout? = null
    private var mRestoredThumbnails: java.util.ArrayList<ThumbnailBean>? = null
    private var fontLeftItem: ItemViewHolder? = null
    private lateinit var mCustomGestureFrameLayout: CustomGestureFrameLayout
    private var resumePlay = false
    private var backTabItem: ItemViewHolder? = null
    private var btnRevert: ImageView? = null
    private var opacitySeekBar: CircleSeekBar? = null
    private var isOpenVideoFullScreen: Boolean = false
    private var bottomFunSecondLayout: LinearLayout? = null
    private var soundTrim: SoundTrimView? = null
    private var mMediaTrimView: MediaTrimView? = null
    private var loadingView: LoadingView? = null
    private var currentThemePlugin: IThemePlugin? = null
    private var rightTabItem1: ItemViewHolder? = null
    private var playButton: ImageView? = null
    private var rightTabItem2: ItemViewHolder? = null
    private var btnFullScreen: ImageView? = null
    private var originalTextView: TextView? = null
    private var rightTabItem3: ItemViewHolder? = null
    /**
     * These resource values are resolved when the instance is constructed, before onCreate(), so
     * ResourceUtils and DensityUtils must already be usable at that point.
     */
    private val mainColor = ResourceUtils.getColor(R.color.main_color_tone)
    private var cropItems: ArrayList<ItemViewHolder> = arrayListOf<ItemViewHolder>()
    private var ratiosHolders: ArrayList<ItemViewHolder> = arrayListOf<ItemViewHolder>()
    private var fontItemCreateItems: ArrayList<ItemViewHolder> = arrayListOf<ItemViewHolder>()
    private var fontEditItemCoverItems: ArrayList<ItemViewHolder> = arrayListOf<ItemViewHolder>()
    private val maxTabs = 4
    private val stepSize = 1
    private val itemsPerRow = 2
    private var mediaEditPanelItems: ArrayList<ItemViewHolder> = arrayListOf<ItemViewHolder>()
    private var overlayAlpha = 128
    private var shadowAlpha = 128
    private var brushSubPanelItems: ArrayList<ItemViewHolder> = arrayListOf<ItemViewHolder>()
    private var fontItemCoverItems: ArrayList<ItemViewHolder> = arrayListOf<ItemViewHolder>()
    private var musicManager: AspectRatio = AspectRatio.getDefault()
    private var audioEditPanelItem: ArrayList<ItemViewHolder> = arrayListOf<ItemViewHolder>()
    private var fontOpacityValue = 100
    private var filterItems: ArrayList<ItemViewHolder> = arrayListOf<ItemViewHolder>()
    private var filterItems1: ArrayList<ItemViewHolder> = arrayListOf<ItemViewHolder>()
    private var enabled: Boolean = true
    /**
     * 10dp converted to pixels, for example 30px at a density of 3.0.
     */
    private val dp10: Float = DensityUtils.dpToPx(10F)
    private val bottomBtnWidth = ResourceUtils.getDimension(R.dimen.video_edit_bottom_btn_width)
    private val itemWidth = ResourceUtils.getDimension(R.dimen.video_edit_bottom_main_btn_width)
    private val secondBtnWidth = ResourceUtils.getDimension(R.dimen.video_edit_bottom_second_btn_width)
    /**
     * Starts empty, so code iterating it before frames are loaded does nothing.
     */
    private var frames: List<List<Bitmap>> = ArrayList<List<Bitmap>>()
    private var itemCount: Int = 1

    companion object {
        /**
         * The fully qualified class name, not the simple name.
         */
        private val classTag: String = VideoEditorActivity::class.java.name

        // Opens the editor for the picked data stored under dataKey.
        fun start(context: Context, dataKey: String, funType: Int) {
            val intent = Intent(context, VideoEditorActivity::class.java)
            intent.putExtra("pick_data_temp_storage_key", dataKey)
            // The "fun_type" key must stay identical to the one read in onCreate(), or the editor
            // falls back to type 0.
            intent.putExtra("fun_type", funType)
            // No new-task flag is added, so the caller is expected to pass an Activity context.
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is inflated before initViews(), so views looked up there already exist.
        setContentView(R.layout.activity_video_edit)
        // The manager must exist before setFunctionListener() and before any view setup, because
        // reading the lateinit field earlier throws UninitializedPropertyAccessException.
        mVideoEditorManager = VideoEditorManager(this)
        mVideoEditorManager.setFunctionListener(this)
        // A missing "fun_type" extra or a null intent both leave funType at 0, so 0 is also the
        // value used when the editor is opened without start().
        funType = intent?.getIntExtra("fun_type", 0) ?: 0
        // funType is assigned before initViews() and loadIntentData(), so both can read the value
        // from the intent rather than the field default.
        initViews()
        loadIntentData()
        // Registration comes after the views and intent data are set up, so callbacks arriving
        // through this activity's OnlineDataListener methods from here on find them ready.
        OnlineConfigManager.getInstance().registerListener(this)
    }

}
