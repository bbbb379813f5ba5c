package com.pribelio.ui

import android.content.Context
import android.content.Intent
import android.view.Gravity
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
import com.pribelio.function.editor.EditorCallback
import com.pribelio.function.editor.EditorListener
import com.pribelio.function.editor.EffectChangeListener
import com.pribelio.function.editor.VideoEditorManager
import com.pribelio.function.editor.action.ActionExecutor
import com.pribelio.function.editor.action.ActionHistory
import com.pribelio.function.editor.action.ActionType
import com.pribelio.function.editor.action.MultiListAction
import com.pribelio.function.editor.core.EffectGroup
import com.pribelio.function.music.MusicTrack
import com.pribelio.function.music.TimeFormatter
import com.pribelio.function.online.OnlineDataManager
import com.pribelio.function.pick.data.PickDataListener
import com.pribelio.ui.dialog.SaveDialog
import com.pribelio.ui.widget.CircleSeekBar
import com.pribelio.ui.widget.CustomNumSeekBar
import com.pribelio.ui.widget.EffectEditLayout
import com.pribelio.ui.widget.IndicativeHorizontalScrollView
import com.pribelio.ui.widget.SeekBarChangeListener
import com.pribelio.ui.widget.SoundTrimView
import com.pribelio.ui.widget.gesture.CustomGestureFrameLayout
import com.pribelio.ui.widget.gesture.GestureTarget

class VideoEditorActivity : Base2Activity(), View.OnClickListener, PickDataListener, EditorCallback,
        EffectChangeListener, ActionExecutor, ActionHistory.Action, ActionHistory.ActionListener, EditorListener,
        OnlineDataManager.OnlineDataListener, SaveDialog.Listener, EffectEditLayout.OnEditListener,
        CustomGestureFrameLayout.OnGestureListener {

    /**
     * Guide to the bottom-bar panels below. Each "show" function rebuilds the second bottom row
     * for one panel. Hiding the volume or trim panel always returns to the music panel for the
     * same group.
     */
    private lateinit var mVideoEditorManager: VideoEditorManager

    private var audioEditing = false

    private var clipEditPanel: EffectGroup? = null

    private var coverPanel: ItemViewHolder? = null
    private var allItems = ArrayList<ItemViewHolder>()

    private var cropItems = ArrayList<ItemViewHolder>()
    private var bottomItems2 = ArrayList<ItemViewHolder>()

    private var rotateOverlay: ItemViewHolder? = null

    private var clipTimeline: EffectGroup? = null

    private var sizePanel: ItemViewHolder? = null

    private var primaryItem: ItemViewHolder? = null
    private var secondaryItem: ItemViewHolder? = null

    private var originalSeekBar: CircleSeekBar? = null
    private var progressSeekBar: CircleSeekBar? = null
    private var originalTextView: TextView? = null
    private var soundtrackTextView: TextView? = null
    private var changed = false
    private val secondBtnWidth: Float = 0f

    private var backIcon: ImageView? = null

    private var filterGrid: ItemViewHolder? = null
    private var musicInfoLayout: RelativeLayout? = null
    private var btnRestore: ImageView? = null
    private var soundTrim: SoundTrimView? = null

    private var bottomContainer: ViewGroup? = null
    private var bottomFunContainer: ViewGroup? = null
    private var bottomFunLayout: LinearLayout? = null
    private var bottomTitleView: TextView? = null
    private var bottomIconView: ImageView? = null
    private var saveDialog: SaveDialog? = null
    private var mGestureLayout: CustomGestureFrameLayout? = null
    private lateinit var mBottomHorizontalScrollView: IndicativeHorizontalScrollView
    private lateinit var mBottomBarSecondContainer: RelativeLayout
    private lateinit var mBottomFunSecondLayout: LinearLayout

    private fun showMusicPanel(show: Boolean, effectGroup: EffectGroup?, compactLayout: Boolean) {
        if (show) {
            val listener = View.OnClickListener { v ->
                val id = v?.id

                when {
                    id == volumePanel?.rootId -> {
                        showMusicPanel(false, effectGroup, compactLayout)
                    }
                    id == filterGrid?.rootId -> {
                        applyFullEdit(true, true, effectGroup, compactLayout)
                    }
                    id == sizePanel?.rootId -> {
                        showVolumePanel(true, effectGroup, compactLayout)
                    }
                    id == rotateOverlay?.rootId -> {
                        showTrimPanel(true, effectGroup)
                    }
                    id == coverPanel?.rootId -> {
                        // Delete removes the group, closes this panel without a group and reopens
                        // the music list in the same layout mode.
                        if (effectGroup != null) {
                            removeEffect(effectGroup)
                            showMusicPanel(false, null, compactLayout)
                            showBottomMusicList(true, flag = compactLayout)
                        }
                    }
                }
            }

            // The four music items are built only on the first show and reused after that. The
            // listener is still reattached below on every show, because it captures the current
            // effectGroup and compactLayout.
            if (bottomItems2.isEmpty()) {
                filterGrid = ItemViewHolder.Factory.create(this, R.layout.edit_bottom_item_view, R.string.video_edit_bottom_item_music, R.drawable.icon_edit_music, listener)
                sizePanel = ItemViewHolder.Factory.create(this, R.layout.edit_bottom_item_view, R.string.video_edit_bottom_item_music_volume, R.drawable.icon_edit_music_volume, listener)

                rotateOverlay = ItemViewHolder.Factory.create(this, R.layout.edit_bottom_item_view, R.string.video_edit_bottom_item_trim, R.drawable.icon_edit_trim, listener)

                coverPanel = ItemViewHolder.Factory.create(this, R.layout.edit_bottom_item_view, R.string.video_edit_bottom_item_del, R.drawable.icon_edit_del, listener)

                // The order of insertion is the order the items appear in the bottom row.
                bottomItems2.add(filterGrid!!)
                bottomItems2.add(sizePanel!!)
                bottomItems2.add(rotateOverlay!!)
                bottomItems2.add(coverPanel!!)
            }

            // In compact layout the trim item is hidden, so only music, volume and delete can be
            // picked.
            if (compactLayout) {
                rotateOverlay?.visibility = View.GONE
            } else {
                rotateOverlay?.visibility = View.VISIBLE
            }

            filterGrid?.setClickListener(listener)
            sizePanel?.setClickListener(listener)
            rotateOverlay?.setClickListener(listener)
            coverPanel?.setClickListener(listener)

            setupBackTab(show, listener)
            layoutBottomSecondItems(bottomItems2, Gravity.START)

            showMusicInfo(true, effectGroup)
        } else {
            showMusicInfo(false, effectGroup)
            // Closing goes back to the edit tabs in compact layout, or rebuilds the main bottom
            // items otherwise.
            if (compactLayout) {
                showEditTabs(true)
            } else {
                initBottomItems()
            }
        }

        // Set after the panel is built or torn down, so it matches what is on screen.
        audioEditing = show
    }

    // With no explicit state, toggles: pauses when the track is playing, plays otherwise.
    private fun updatePlayPauseIcon(playing: Boolean?, effectGroup: EffectGroup?) {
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
        // group is kept in clipTimeline.
        if (shouldPlay) {
            effectGroup?.play(effectGroup.getTimeRange().getPlayPosition(), null, true)
            // The icon shows the action a tap would take next: pause while playing, play while
            // paused.
            resId = R.drawable.icon_edit_music_index_pause
            clipTimeline = effectGroup
        } else {
            effectGroup?.pause(null as GestureTarget?)
            resId = R.drawable.icon_edit_music_index_play
        }

        backIcon?.setImageResource(resId)
    }

    private fun showMusicInfo(show: Boolean, effectGroup: EffectGroup?) {
        // Cleared on every call, so at most one music info view sits in the second row.
        mBottomFunSecondLayout.removeAllViews()
        if (show) {
            if (effectGroup != null) {
                setBottomBarSecondVisible(true)

                // The info layout is inflated once and reused, so its views are rebound to the
                // current group each time.
                var layout = musicInfoLayout
                if (layout == null) {
                    layout = layoutInflater.inflate(R.layout.layout_music_info, null) as RelativeLayout
                    musicInfoLayout = layout
                }
                layout.visibility = View.VISIBLE


                val playPause = layout.findViewById<View>(R.id.play_and_pause) as ImageView
                backIcon = playPause
                val title = layout.findViewById<View>(R.id.title) as TextView
                val time = layout.findViewById<View>(R.id.time) as TextView

                val listener = object : MusicTrack.Listener {
                    override fun onLoadStart() {
                    }

                    // At the end of the track the icon goes back to "play" and the track is left
                    // paused.
                    override fun onComplete() {
                        updatePlayPauseIcon(false, effectGroup)
                    }

                    override fun onError(err: String) {
                    }

                    // The time text shows playback progress while playing and the full duration
                    // after binding.
                    override fun onProgress(progress: Int) {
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

                // The title and time also toggle playback, which widens the tap target beyond the
                // icon.
                playPause.setOnClickListener(playPauseListener)
                title.setOnClickListener(playPauseListener)
                time.setOnClickListener(playPauseListener)


                title.text = effectGroup.getTitle()
                time.text = TimeFormatter.format(effectGroup.getDuration())


                val params = mBottomBarSecondContainer.layoutParams

                // The second bottom bar is fixed at 40dp while the music info is shown.
                params.height = DensityUtils.dp2px(40f)
                mBottomBarSecondContainer.layoutParams = params

                layout.tag = effectGroup
                // Full screen width, so the info view fills one page of the horizontal row.
                val containerParams = LinearLayout.LayoutParams(DensityUtils.getScreenWidth(), LinearLayout.LayoutParams.MATCH_PARENT)
                mBottomFunSecondLayout.addView(layout, containerParams)
            }

        } else {
            setBottomBarSecondVisible(false)
            musicInfoLayout?.let {
                it.visibility = View.GONE
            }
            // Hiding the info also pauses the track and resets the icon.
            updatePlayPauseIcon(false, effectGroup)
        }
    }

    private fun showVolumePanel(show: Boolean, effectGroup: EffectGroup?, compactLayout: Boolean) {
        if (show) {
            val listener = VolumeSeekListener(effectGroup, compactLayout)

            // The volume panel and its seek bars are inflated and wired only once.
            if (bottomContainer == null) {
                val group = layoutInflater.inflate(R.layout.layout_music_volume, null) as ViewGroup
                bottomContainer = group

                originalSeekBar = group.findViewById(R.id.seekbar_original)
                progressSeekBar = group.findViewById(R.id.seekbar_soundtrack)
                originalSeekBar?.setOnSeekBarChangeListener(listener)
                progressSeekBar?.setOnSeekBarChangeListener(listener)

                originalTextView = group.findViewById(R.id.textview_original)
                soundtrackTextView = group.findViewById(R.id.textview_soundtrack)

                val margin = ResourceUtils.getDimension(R.dimen.video_edit_bottom_text_font_opacity_margin)
                // The width is the screen width minus the margin on both sides minus
                // secondBtnWidth. For example, 1080 - 2*32 - 0 = 1016px.
                val itemWidth: Float = DensityUtils.getScreenWidth() - margin * 2 - secondBtnWidth
                group.layoutParams = LinearLayout.LayoutParams(itemWidth.toInt(), LinearLayout.LayoutParams.WRAP_CONTENT)
            }

            originalSeekBar?.setProgress(mVideoEditorManager.getOriginalVolume())
            // With no group, the soundtrack bar shows 128.
            progressSeekBar?.setProgress(effectGroup?.getVolume() ?: 128)

            setupBackTab(show, listener)
            layoutBottomViews(listOf(bottomContainer!!), Gravity.CENTER)

            // Scrolling is turned off so horizontal seek-bar drags are not taken by the scroll
            // view.
            mBottomHorizontalScrollView.setScrollable(false)
        } else {
            showMusicPanel(true, effectGroup, compactLayout)
        }
        changed = show
    }

    private fun showTrimPanel(show: Boolean, effectGroup: EffectGroup? = null, compactLayout: Boolean = false) {
        if (show) {
            val listener = TrimChangeListener(effectGroup, compactLayout)

            if (soundTrim == null) {
                soundTrim = SoundTrimView(this)
                // This placeholder length applies until a group supplies its own duration below.
                soundTrim?.setDuration(13500L)
            }

            soundTrim?.setArrowColor(ResourceUtils.getColor(R.color.white))
            // The listener is replaced on each show so trim edits apply to the current group.
            soundTrim?.setOnTimeChangeLintener(listener)
            effectGroup?.run {
                soundTrim?.setDuration(getDuration())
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

    private inner class VolumeSeekListener(private val effectGroup: EffectGroup?,
                                           private val compactLayout: Boolean)
        : View.OnClickListener, SeekBarChangeListener {

        private var previousValue: Int? = null

        override fun onClick(v: View?) {
            val id = v?.id
            if (id == volumePanel?.rootId) {
                showVolumePanel(false, effectGroup, compactLayout)
            }
        }

        override fun onProgressChanged(seekBar: CustomNumSeekBar, progress: Int, fromUser: Boolean) {
            // Original audio goes through the manager. The soundtrack volume goes to this group
            // only.
            if (seekBar == originalSeekBar) {
                overlayAlpha = progress
                mVideoEditorManager.setOriginalVolume(progress, mGestureLayout as GestureTarget?)
            } else if (seekBar == progressSeekBar) {
                shadowAlpha = progress
                effectGroup?.setVolume(progress)
            }
        }

        override fun onStartTrackingTouch(seekBar: CustomNumSeekBar) {
            if (seekBar == originalSeekBar) {
                // This is the value before the drag, captured so the drag can be undone as one
                // step.
                previousValue = mVideoEditorManager.getOriginalVolume()
            } else if (seekBar == progressSeekBar) {
                if (effectGroup != null) {
                    previousValue = effectGroup.getVolume()
                }
            }
        }

        // Records the volume change as an undoable action: new values first, previous values second.
        override fun onStopTrackingTouch(seekBar: CustomNumSeekBar) {
            val action = MultiListAction(effectGroup?.getActionKey())
            action.setType(ActionType.TYPE_VOLUME_CHANGE)
            if (seekBar == originalSeekBar) {
                // Slot 0 holds the original volume and slot 1 the soundtrack volume. Null marks
                // the slot this drag did not touch.
                action.setNewValues(listOf(overlayAlpha, null))
                action.setOldValues(listOf(previousValue, null))
            } else if (seekBar == progressSeekBar) {
                action.setNewValues(listOf(null, effectGroup?.getVolume()))
                action.setOldValues(listOf(null, previousValue))
            }
            this@VideoEditorActivity.onAction(action)
        }
    }

    private inner class TrimChangeListener(private val effectGroup: EffectGroup?,
                                           private val compactLayout: Boolean)
        : View.OnClickListener, SoundTrimView.Listener {

        override fun onClick(v: View?) {
            val id = v?.id
            if (id == volumePanel?.rootId) {
                showVolumePanel(false, effectGroup, compactLayout)
            }
        }

        override fun onTrimStart(p0: Boolean, p1: Boolean) {
            // Scrolling is blocked while a trim handle is dragged, and restored when the drag
            // ends.
            mBottomHorizontalScrollView.setScrollable(false)
        }

        override fun onTrimEnd(p0: Boolean, p1: Boolean) {
            mBottomHorizontalScrollView.setScrollable(true)
        }

        /**
         * Delta is signed. Moving the start keeps the end fixed by shrinking the duration, and
         * moving the end grows the duration by the same delta.
         */
        override fun onTimeChanged(trimStart: Boolean, trimEnd: Boolean, delta: Long) {
            if (effectGroup != null) {
                if (trimStart) {
                    // For example, start 2000, duration 8000 and delta 500 give start 2500 and
                    // duration 7500.
                    effectGroup.getTimeRange().setStartTime(effectGroup.getTimeRange().getStartTime() + delta)
                    effectGroup.getTimeRange().setDuration(effectGroup.getTimeRange().getDuration() - delta)
                } else if (trimEnd) {
                    // For example, end 10000, duration 8000 and delta -1000 give end 9000 and
                    // duration 7000.
                    effectGroup.getTimeRange().setEndTime(effectGroup.getTimeRange().getEndTime() + delta)
                    effectGroup.getTimeRange().setDuration(effectGroup.getTimeRange().getDuration() + delta)
                }
                refreshSeekBars()

                soundTrim?.setArrowColor(ResourceUtils.getColor(R.color.white))
            }
        }
    }

    companion object {

        /**
         * The activity reads the picked data from temporary storage under dataKey. funType is
         * passed through as the "fun_type" extra.
         */
        fun start(context: Context, dataKey: String, funType: Int) {
            val intent = Intent(context, VideoEditorActivity::class.java)
            intent.putExtra("pick_data_temp_storage_key", dataKey)
            intent.putExtra("fun_type", funType)
            context.startActivity(intent)
        }
    }

}
