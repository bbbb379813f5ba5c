package com.pribelio.ui

import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.android.absbase.utils.DimenUtils
import com.android.absbase.utils.TaskRunner
import com.pribelio.R
import com.pribelio.app.Base2Activity
import com.pribelio.function.editor.ClipListener
import com.pribelio.function.editor.EditEventListener
import com.pribelio.function.editor.EditListener
import com.pribelio.function.editor.VideoEditorManager
import com.pribelio.function.editor.action.ActionCallback
import com.pribelio.function.editor.action.ActionHistory
import com.pribelio.function.editor.action.ActionType
import com.pribelio.function.editor.action.MultiListAction
import com.pribelio.function.editor.action.PayloadAction
import com.pribelio.function.music.SongInfo
import com.pribelio.function.online.OnlineConfigManager
import com.pribelio.function.online.OnlineItem
import com.pribelio.function.playback.listener.PlaybackListener
import com.pribelio.plugins.theme.IThemePlugin
import com.pribelio.ui.dialog.SaveDialog
import com.pribelio.ui.widget.EffectEditLayout
import com.pribelio.ui.widget.IndicativeHorizontalScrollView
import com.pribelio.ui.widget.gesture.CustomGestureFrameLayout

class VideoEditorActivity : Base2Activity(),
        View.OnClickListener, PlaybackListener, EditListener, ClipListener, ActionCallback,
        ActionHistory.Action,
        ActionHistory.ActionListener, EditEventListener,
        OnlineConfigManager.OnlineDataListener,
        SaveDialog.Listener,
        EffectEditLayout.Listener,
        CustomGestureFrameLayout.Listener {

    private lateinit var mVideoEditorManager: VideoEditorManager
    private var bottomItems: ArrayList<ItemViewHolder> = ArrayList()
    private lateinit var mBottomHorizontalScrollView: IndicativeHorizontalScrollView
    private lateinit var mBottomFunSecondScrollView: IndicativeHorizontalScrollView
    private val bottomBtnWidth = 0f
    private val itemWidth = 0f
    private lateinit var mBottomFunLayout: LinearLayout
    private lateinit var mBottomBarSecondContainer: RelativeLayout
    private lateinit var mBottomFunSecondLayout: LinearLayout
    private lateinit var mCustomGestureFrameLayout: CustomGestureFrameLayout
    private var currentItemBean: OnlineItem? = null
    private var currentThemePlugin: IThemePlugin? = null
    private var bottomContainer1: ViewGroup? = null
    private var bottomContainer2: ViewGroup? = null

    companion object {
        /**
         * The extras are read back under the keys "pick_data_temp_storage_key" and "fun_type".
         */
        fun start(context: Context, @Suppress("SameParameterValue") dataKey: String,
                @Suppress("SameParameterValue") funType: Int) {
            Intent(context, VideoEditorActivity::class.java).run {
                putExtra("pick_data_temp_storage_key", dataKey)
                putExtra("fun_type", funType)
                context.startActivity(this)
            }
        }
    }

    private fun layoutBottomItems(items: List<ItemViewHolder>, align: Int = Gravity.CENTER,
            itemWidth: Int? = null, itemHeight: Int? = null) {
        // All six right-side tab items are hidden before the main row is rebuilt. A screen that
        // needs them must configure them again after this call.
        configureRightTabItemOne(false)
        configureRightTabItemFive(false)
        configureRightTabItemSix(false)
        configureRightTabItemTwo(false)
        configureRightTabItemThree(false)
        configureRightTabItemFour(false)
        mBottomFunLayout.removeAllViews()
        mBottomHorizontalScrollView.setScrollable(true)
        items.forEach {
            // An item whose rootView is null is skipped silently.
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

    private fun layoutBottomViews(items: List<View>, align: Int = Gravity.CENTER,
            itemWidth: Int? = null, itemHeight: Int? = null) {
        // Clearing first detaches the previous children. The same views can then be re-added,
        // because addView throws for a child that still has a parent.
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
        // This resets the scroll position so the new set starts at its first item.
        mBottomHorizontalScrollView.scrollTo(0, 0)
        (mBottomFunLayout.layoutParams as? FrameLayout.LayoutParams)?.let {
            it.gravity = align
        }
    }

    private fun layoutBottomSecondItems(items: List<ItemViewHolder>,
            align: Int = Gravity.CENTER, itemWidth: Int? = null, itemHeight: Int? = null) {
        // The main row is emptied as well, so only the second row shows items after this call.
        mBottomFunLayout.removeAllViews()
        mBottomFunSecondLayout.removeAllViews()
        mBottomHorizontalScrollView.setScrollable(true)
        items.forEach {
            it.rootView?.let { v ->
                val params = v.layoutParams
                        ?: LinearLayout.LayoutParams(itemWidth ?: bottomBtnWidth.toInt(),
                                itemHeight ?: ViewGroup.LayoutParams.MATCH_PARENT)
                        .also { lp -> lp.gravity = Gravity.CENTER_VERTICAL }
                mBottomFunSecondLayout.addView(v, params)
            }
        }
        (mBottomFunSecondLayout.layoutParams as? FrameLayout.LayoutParams)?.let {
            it.gravity = align
        }
    }

    private fun setBottomBarSecondVisible(visible: Boolean) {
        // The height is forced to 70dp on every call, whether the bar is being shown or hidden.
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

    private var effectButton: ItemViewHolder? = null
    private var effectItem: ItemViewHolder? = null
    private var adjustPanel: ItemViewHolder? = null
    private var activeItem: ItemViewHolder? = null
    private var frameItem: ItemViewHolder? = null

    private fun initBottomItems() {
        // The five items are created only once. Later calls reuse the same holders, and the order
        // added below is the order shown.
        if (bottomItems.isEmpty()) {
            effectButton = ItemViewHolder.Factory.createFromLayout(this,
                    R.layout.edit_bottom_item_view,
                    R.string.video_edit_bottom_item_music,
                    R.drawable.icon_edit_music, this)
            effectItem = ItemViewHolder.Factory.createFromLayout(this,
                    R.layout.edit_bottom_item_view,
                    R.string.video_edit_bottom_item_format,
                    R.drawable.icon_edit_size, this)
            activeItem = ItemViewHolder.Factory.createFromLayout(this,
                    R.layout.edit_bottom_item_view,
                    R.string.video_edit_bottom_item_text,
                    R.drawable.icon_edit_font, this)
            frameItem = ItemViewHolder.Factory.createFromLayout(this,
                    R.layout.edit_bottom_item_view,
                    R.string.video_edit_bottom_item_sticker,
                    R.drawable.icon_edit_sticker, this)
            adjustPanel = ItemViewHolder.Factory.createFromLayout(this, R.layout.edit_bottom_item_view, R.string.video_edit_bottom_item_trim,
                    R.drawable.icon_edit_trim, this)

            bottomItems.add(effectButton!!)
            bottomItems.add(effectItem!!)
            bottomItems.add(activeItem!!)
            bottomItems.add(frameItem!!)
            bottomItems.add(adjustPanel!!)
        }
        setupBackTab(false, null)
        layoutBottomItems(bottomItems, Gravity.CENTER_VERTICAL or Gravity.CENTER_HORIZONTAL,
                itemWidth = itemWidth.toInt())
    }

    private var rightTabItemTwo: ItemViewHolder? = null

    private fun configureRightTabItemTwo(show: Boolean, titleRes: Int? = null,
            iconRes: Int? = null, enable: Boolean = true, click: View.OnClickListener? = null) {
        // The holder is bound lazily to the existing view on the first call. Later calls only
        // update it.
        if (rightTabItemTwo == null) {
            rightTabItemTwo = ItemViewHolder.Factory.createFromExisting(this, R.id.bottom_tab_item_right_2, titleRes, iconRes, click)
        }
        rightTabItemTwo?.setOnClickListener(click)
        // A null title or icon leaves the previously set resource in place.
        titleRes?.also { rightTabItemTwo?.setText(titleRes) }
        iconRes?.also { rightTabItemTwo?.setImageResource(iconRes) }
        // Being disabled only dims the item to 0.2 alpha. The click listener passed in is still
        // installed.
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

    private fun applySongInfo(songInfo: SongInfo?, zipPath: String?) {
        val editEffectGroup = mVideoEditorManager.currentState().effectGroup()
        if (songInfo != null) { // Music change
            // This is read before setSongInfo so payload A keeps the old song for undo and payload
            // B the new one. It may be null when the group had no song.
            val before: SongInfo? = editEffectGroup?.songInfo
            // The start index is reset to 0 on every song change. The effect group may be null, in
            // which case nothing is changed, but an action is still recorded.
            editEffectGroup?.startIndex = 0
            editEffectGroup?.setSongInfo(songInfo)
            val action = PayloadAction(editEffectGroup)
            action.setType(ActionType.TYPE_REPLACE)
            action.setPayloadA(before)
            action.setPayloadB(songInfo)
            onAction(action)
        }
        // These run even when songInfo is null, so a call without a song only refreshes the icon,
        // panel and gesture state.
        updatePlayPauseIcon(false, editEffectGroup)
        showMusicPanel(true, editEffectGroup, true)
        mVideoEditorManager.applyGesture(0L, mCustomGestureFrameLayout, true)
    }

    private fun applyTheme(item: OnlineItem? = null, themePlugin: IThemePlugin? = null,
            fromHistory: Boolean = false) {
        mVideoEditorManager.attachGesture(mCustomGestureFrameLayout)
        mVideoEditorManager.detachGesture(mCustomGestureFrameLayout)
        // The previous values are captured before being overwritten so the history entry can
        // restore them. Inputs hold the old pair and outputs the new one, both in the order (item,
        // plugin).
        val previousItem = currentItemBean
        val previousPlugin = currentThemePlugin
        currentItemBean = item
        currentThemePlugin = themePlugin
        // Changes replayed from the history are not recorded again
        if (!fromHistory) {
            val action = MultiListAction()
            action.setType(ActionType.TYPE_THEME)
            action.setOutputs(listOf<Any?>(currentItemBean, currentThemePlugin))
            action.setInputs(listOf<Any?>(previousItem, previousPlugin))
            onAction(action)
        }
        if (item == null && themePlugin == null) {
            mVideoEditorManager.setThemePlugin(null)
            refreshEditState()
        } else {
            toggleLoading(true)
            // The previous plugin is removed straight away, so until the background task reports
            // back the preview shows no theme rather than the old one.
            mVideoEditorManager.setThemePlugin(null)
            refreshEditState()
            val onThemeReady = {
                runOnUiThread {
                    // A newer applyTheme call may have changed the current item or plugin while
                    // this task was queued, so the plugin is applied only if this call is still
                    // the latest. Otherwise the stale result is dropped.
                    if (currentItemBean == item && currentThemePlugin == themePlugin) {
                        mVideoEditorManager.setThemePlugin(themePlugin)
                        refreshEditState()
                    }
                    toggleLoading(false)
                }
            }
            TaskRunner.execute(Runnable {
                onThemeReady()
            }, 0L, 2)
        }
    }
}
