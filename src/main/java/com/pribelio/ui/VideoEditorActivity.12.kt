package com.pribelio.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.android.absbase.utils.ResourceUtils
import com.android.absbase.utils.ScreenUtils
import com.android.absbase.utils.ToastUtils
import com.pribelio.R
import com.pribelio.app.Base2Activity
import com.pribelio.function.TimedCache
import com.pribelio.function.editor.EditorCallback
import com.pribelio.function.editor.EditorListener
import com.pribelio.function.editor.EffectTimeEditor
import com.pribelio.function.editor.VideoEditorManager
import com.pribelio.function.editor.action.ActionHost
import com.pribelio.function.editor.action.ActionType
import com.pribelio.function.editor.action.PayloadAction
import com.pribelio.function.editor.action.history.HistoryListener
import com.pribelio.function.editor.action.history.HistoryStateListener
import com.pribelio.function.editor.core.EditState
import com.pribelio.function.editor.core.EffectData
import com.pribelio.function.editor.core.EffectGroup
import com.pribelio.function.editor.core.ImageEffectBean
import com.pribelio.function.editor.core.TransitionBean
import com.pribelio.function.editor.core.VideoEffectBean
import com.pribelio.function.export.core.ExportCallback
import com.pribelio.function.music.SongInfo
import com.pribelio.function.online.OnlineItem
import com.pribelio.function.online.OnlineDataListener
import com.pribelio.function.session.EditSession
import com.pribelio.plugins.theme.IThemePlugin
import com.pribelio.ui.bean.ThumbnailBean
import com.pribelio.ui.panel.EditPanel
import com.pribelio.ui.widget.EffectEditLayout
import com.pribelio.ui.widget.EffectListView
import com.pribelio.ui.widget.IndicativeHorizontalScrollView
import com.pribelio.ui.widget.MediaTrimView
import com.pribelio.ui.widget.gesture.CustomGestureFrameLayout
import com.pribelio.utils.AsyncTask
import com.pribelio.utils.EffectTypeIds

class VideoEditorActivity : Base2Activity(), View.OnClickListener,
    ExportCallback, EffectTimeEditor, EditorCallback,
    ActionHost, HistoryListener, HistoryStateListener,
    EditorListener, OnlineDataListener, EditPanel.Listener, EffectEditLayout.Listener,
    CustomGestureFrameLayout.Listener {

    companion object Launcher {
        private const val PICK_DATA_TEMP_STORAGE_KEY: String = "pick_data_temp_storage_key"
        private const val EXTRA_FUN_TYPE: String = "fun_type"
        private const val SAVE_RESTORE_KEY_THUMBNAILS = "save_restore_thumb"

        /**
         * dataKey is the key under which the picked thumbnails were put in TimedCache. funType is
         * passed through as an extra.
         */
        fun start(context: Context, dataKey: String, funType: Int) {
            val intent = Intent(context, VideoEditorActivity::class.java)
            intent.putExtra(PICK_DATA_TEMP_STORAGE_KEY, dataKey)
            intent.putExtra(EXTRA_FUN_TYPE, funType)
            context.startActivity(intent)
        }
    }

    private lateinit var mVideoEditorManager: VideoEditorManager
    private lateinit var mCustomGestureFrameLayout: CustomGestureFrameLayout
    private lateinit var mEffectEditLayout: EffectEditLayout
    private var clipEditPanel: EffectGroup? = null
    private var currentEditorBean: EditState? = null
    private var clipTimeline: EffectGroup? = null
    private var currentClip: EditState? = null

    private lateinit var bottomContainer2: ViewGroup
    private lateinit var mBottomFunSecondLayout: LinearLayout
    private lateinit var mBottomFunSecondScrollView: IndicativeHorizontalScrollView
    private lateinit var bottomContainer3: ViewGroup
    private var effectList: EffectListView? = null
    private var mMediaTrimView: MediaTrimView? = null
    private lateinit var bottomFunLayout: LinearLayout

    private var mSelectedTab: BottomTabHolder? = null
    private var mEditPanel: EditPanel? = null
    private var mOnlineItem: OnlineItem? = null
    private var mThemePlugin: IThemePlugin? = null
    private var mStateChanged: Boolean = false

    private var mNeedResumeEffect: Boolean = false

    private var mRestoredThumbnails: ArrayList<ThumbnailBean>? = null

    private var mThumbnails: ArrayList<ThumbnailBean>? = null

    override fun onResume() {
        super.onResume()
        // Seeks again to the position already held, so the preview shows that frame after
        // returning.
        if (mNeedResumeEffect) {
            mVideoEditorManager.seekTo(mVideoEditorManager.getCurrentTime(), mCustomGestureFrameLayout, false)
        }
    }

    override fun onPause() {
        super.onPause()

        val um = mVideoEditorManager
        if (um.isPlaying()) {
            um.pause(mCustomGestureFrameLayout)
        }
        // The icon is set to paused even when nothing was playing.
        updatePlayPauseIcon(false, clipTimeline)
    }

    private var locked: Boolean = false
    private fun toggleBottomFunctions(show: Boolean) {
        if (show) {
            // Shared click listener for bottom function tabs
            val itemClickListener = View.OnClickListener {
                val holder = it.tag as BottomTabHolder
                when (holder) {
                    getVolumePanel() -> {
                        setTrimPanelSelected(false)
                    }

                    getTrimPanel() -> {
                        val clip = getClip()
                        // Trim needs both a selected clip and a ready editor. The trim tab is
                        // selected only after processClip runs its callback.
                        if (clip != null && isEditReady()) {
                            processClip(clip, Runnable {
                                setTrimPanelSelected(true)
                                updateSecondLayout(true, null, true)
                            })
                        } else {
                            ToastUtils.show(ResourceUtils.getString(R.string.action_tips_trim_unselected))
                        }
                    }

                    getFrameOverlay() -> {
                        if (isEditReady()) {
                            setTrimVisible(true, getClip())
                        } else {
                            ToastUtils.show(ResourceUtils.getString(R.string.action_tips_trim_unselected))
                        }
                    }

                    getMaskPanel() -> {
                    }
                }
            }
            updateSecondLayout(true, itemClickListener, false)
            // Clear any left-side bottom items
            layoutBottomSecondItems(arrayListOf(), Gravity.START)
            // The trim and delete tabs are enabled only for a visible clip whose mode is not 1.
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
            updateSecondLayout(false, null, false)
            initBottomItems()
        }
    }

    private fun updateSecondLayout(
        lock: Boolean,
        itemClickListener: View.OnClickListener? = null,
        force: Boolean = false
    ) {
        // The layout is rebuilt only when the lock state changes, unless force is set. The trim
        // tab passes force to rebuild while already locked.
        if (locked == lock && !force) return
        mBottomFunSecondLayout.removeAllViews()

        setBottomBarSecondVisible(lock)

        if (lock) {
            val um = mVideoEditorManager
            // Transitions are left out, so the list shows only the clips themselves.
            val gsTimeline = um.getEffects().filter { it !is TransitionBean }

            // One EffectListView is created lazily and reused on every rebuild. Its listener and
            // data are reset each time.
            val editList = effectList ?: EffectListView(this@VideoEditorActivity).also {
                effectList = it
            }
            editList.setOnItemListener(object : EffectListView.OnItemListener {
                override fun onItemClick(effectBean: EditState, position: Int) {
                    currentClip = effectBean
                    onEffectBeanChanged(effectBean)

                    getEffectEditLayout().scrollToPosition(position)
                }

                override fun onItemMove(beans: List<EditState>, from: Int, to: Int) {

                }

                override fun onAddClick() {
                    openAlbumPicker()
                }

                override fun onDeleteStart() {
                    setInteractive(true)
                }

                override fun onItemsDeleted(beans: List<EditState>) {
                    setInteractive(false)

                    removeEffects(beans)
                }

                override fun onFrameChanged(frame: Int) {
                    setFrameIndex(frame)
                }
            })
            editList.setAllowDrag(!um.isLocked())
            editList.setData(gsTimeline)
            val cc = currentClip
            // With no editor bean but a current clip, the clip is re-selected through
            // onEffectBeanChanged and the list view is not added here.
            if (currentEditorBean == null && cc != null) {
                onEffectBeanChanged(cc)
            } else {
                editList.setCurrentSelectEffectBean(currentEditorBean)
                currentClip = currentEditorBean
                val lp = LinearLayout.LayoutParams(
                    ScreenUtils.getScreenWidth(),
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                mBottomFunSecondLayout.addView(editList, lp)
            }

            mBottomFunSecondScrollView.setScrollable(false)
        }

        // The new state is stored last, so the early return above compares against the state
        // before this call.
        locked = lock
    }

    private fun hasEditableEffect(): Boolean {
        val currentClip = currentClip
        return currentClip != null && currentClip.getMode() != 1 && currentClip.isVisible()
    }

    private fun setTrimVisible(visible: Boolean, effectBean: EditState? = null) {
        if (visible) {
            // When the trim view is already showing, only its effect is swapped and it is redrawn.
            // mTrimShown is left as it is. If no view exists yet, the full setup below runs.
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
                    if ((v?.tag as? BottomTabHolder) == getVolumePanel()) {
                        setTrimVisible(false)
                    }
                }

                // Bottom scrolling is turned off while a trim handle is dragged, and turned back
                // on when the drag reports its final times.
                override fun onTouchStart(isStart: Boolean, isEnd: Boolean) {
                    getBottomScrollView().setScrollable(false)
                }

                override fun onTimeChanged(
                    isStart: Boolean,
                    isEnd: Boolean,
                    start: Long,
                    end: Long
                ) {
                    getBottomScrollView().setScrollable(true)

                    effectBean?.let {
                        // Times are written back only when the start or end handle moved.
                        // setEnabled(false) is held during the update.
                        if (isStart || isEnd) {
                            setEnabled(false)
                            this@VideoEditorActivity.updateEffectTime(it, start, end)
                            setEnabled(true)
                        }
                    }
                }

                override fun onTimeChanging(isStart: Boolean, isEnd: Boolean, time: Long) {
                }
            }
            // The normal bottom tabs are cleared first, and the back tab then gets this listener
            // so the volume tab closes trim.
            toggleBottomFunctions(false)
            setupBackTab(true, listener)
            // No trim view is added without a current clip, but mTrimShown still becomes true.
            if (currentClip != null) {
                val trimView = (mMediaTrimView ?: MediaTrimView(this).also {
                    mMediaTrimView = it
                }).apply {
                    setArrowColor(ResourceUtils.getColor(R.color.white))
                    setOnTimeChangeLintener(listener)
                    setEffectBean(effectBean)
                }

                layoutBottomViews(listOf(trimView), Gravity.START)
            }
        } else {
            mMediaTrimView?.reset()
            toggleBottomFunctions(true)
        }

        mTrimShown = visible
    }

    private var mTrimShown = false

    private fun createEffectFromThumbnail(thumbnail: ThumbnailBean, offset: Long): EditState? {
        return when (thumbnail.getType()) {
            // Image, GIF and WebP thumbnails all become image effects. Other types give null, and
            // callers skip them.
            EffectTypeIds.EffectType.getImageType(), EffectTypeIds.EffectType.getGifType(), EffectTypeIds.EffectType.getWebpType() -> {
                ImageEffectBean.create(thumbnail, offset)
            }

            EffectTypeIds.EffectType.getVideoType() -> {
                VideoEffectBean.create(thumbnail, offset)
            }

            else -> null
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)

        mRestoredThumbnails = if (savedInstanceState != null)
            savedInstanceState.getParcelableArrayList<ThumbnailBean>(
                SAVE_RESTORE_KEY_THUMBNAILS
            ) else null

        loadIntentData()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        // Saved so that a recreated activity can rebuild its clips when the cached data is no
        // longer available.
        outState?.putParcelableArrayList(SAVE_RESTORE_KEY_THUMBNAILS, mThumbnails)
    }

    private fun loadIntentData(recover: Boolean = true) {
        val intent: Intent? = getIntent()
        if (intent != null) {
            val key = intent.getStringExtra(PICK_DATA_TEMP_STORAGE_KEY)
            if (key != null) {
                // On the first call the whole load is re-run on the background executor with
                // recover = false, and this call returns at once. The second call does the real
                // work, so it never schedules itself again.
                if (recover) {
                    // Load the data again off the calling thread
                    class EditAsyncTask() : AsyncTask<Void, Void, Unit>() {
                        override fun background(vararg params: Void?) {
                            loadIntentData(false)
                        }

                        override fun done(result: Unit?) {
                        }
                    }
                    EditAsyncTask().executeOnExecutor(AsyncTask.BACKGROUND_EXECUTOR)
                    return
                }
                // The session is reset before the new effect data is built, so nothing from a
                // previous edit carries over.
                EditSession.reset()
                var effectBeanList: MutableList<EditState>? = null
                val thumbnails =
                    TimedCache.take(key) as? ArrayList<ThumbnailBean> ?: mRestoredThumbnails
                mThumbnails = thumbnails
                var offset = 0L
                thumbnails?.let {
                    effectBeanList = ArrayList()
                    for (bean in it) {
                        val tb: EditState? =
                            createEffectFromThumbnail(bean, offset)

                        if (tb != null) {
                            // Each clip starts one unit after the previous clip ends. For
                            // durations 3000 and 2000 the offsets are 0 and 3001, and the next
                            // clip would start at 5002. Thumbnails that yield no effect do not
                            // advance the offset.
                            offset += tb!!.getDuration() + 1L
                        }
                        if (tb != null) {
                            effectBeanList!!.add(tb!!)
                        }
                    }
                }
                val gs = EffectData()
                // With no usable thumbnails, setEffects is never called and the manager gets an
                // EffectData with its default effects.
                if (effectBeanList != null && !effectBeanList!!.isEmpty()) {
                    gs.setEffects(effectBeanList!!)
                }
                mVideoEditorManager.setEffectData(gs)

                Runnable {
                    mCustomGestureFrameLayout.setTracks(
                        mVideoEditorManager.getMainTrack(),
                        mVideoEditorManager.getSubTrack()
                    )
                    val theme = mVideoEditorManager.getThemeBean()
                    if (theme != null) {
                        mCustomGestureFrameLayout.setThemeBean(theme)
                    }
                    getEffectEditLayout().setTracks(
                        mVideoEditorManager.getMainTrack(),
                        mVideoEditorManager.getSubTrack()
                    )
                }.apply {
                    // The track views may not be laid out yet when loading finishes. In that case
                    // the setup is deferred until layout is ready instead of running now.
                    if (isLayoutReady()) {
                        this.run()
                    } else {
                        runOnLayoutReady(this)
                    }
                }
            }
        }
    }

    private fun addThumbnail(data: ThumbnailBean) {
        // The thumbnail is recorded even when no effect can be made from it, so it is still saved
        // with the instance state.
        mThumbnails?.add(data)
        val editData = createEffectFromThumbnail(data, 0L)
        if (editData != null) {
            mVideoEditorManager.addEffect(editData)
            refreshEditState()
        }
    }

    private fun applyMusicEffect(songInfo: SongInfo?, index: Int? = null, merge: Boolean = false, muted: Boolean = false) {
        val song = songInfo ?: return
        // A null index or -1 means no existing effect, so a new music effect is created at the
        // current playback time.
        val existingEffect: EditState? = index?.takeIf { it != -1 }?.let { idx ->
            mVideoEditorManager.getEffect(idx)
        }
        if (existingEffect == null) {
            val curTime = mVideoEditorManager.getCurrentTime()
            clipEditPanel = EffectGroup.create(song, curTime, muted)
            mVideoEditorManager.addAudioEffect(clipEditPanel!!)
            mEffectEditLayout.addEffect(clipEditPanel!!, curTime)
            mEffectEditLayout.selectEffect(clipEditPanel!!)
            showTrimPanel(true, clipEditPanel)
        } else {
            // If the effect at the index is not an EffectGroup, the last music effect edited here
            // is updated instead. If there is none, nothing happens.
            val musicEffect = (existingEffect as? EffectGroup) ?: clipEditPanel
            if (musicEffect != null) {
                // The old song info is copied before it is overwritten. The replace action then
                // carries the old song as payload A and the new one as payload B.
                val oldMusic = musicEffect!!.getSongInfo()?.copy()
                musicEffect!!.setSongInfo(song)
                musicEffect!!.setMuted(muted)
                clipEditPanel = musicEffect
                clipEditPanel?.setPlayOffset(0)
                mCustomGestureFrameLayout.updateEffect(musicEffect)
                mEffectEditLayout.selectEffect(musicEffect!!)
                showTrimPanel(true, musicEffect)
                updatePlayPauseIcon(false, musicEffect)
                val action = PayloadAction(musicEffect!!)
                action.setType(ActionType.TYPE_REPLACE)
                action.setPayloadA(oldMusic)
                action.setPayloadB(song)
                onAction(action)
            }
        }
    }

}
