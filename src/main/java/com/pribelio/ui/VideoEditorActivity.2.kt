package com.pribelio.ui

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.pribelio.R
import com.pribelio.app.Base2Activity
import com.pribelio.function.editor.OnEffectEditListener
import com.pribelio.function.editor.OnEffectSelectListener
import com.pribelio.function.editor.OnEffectStateChangeListener
import com.pribelio.function.editor.VideoEditorManager
import com.pribelio.function.editor.action.EditActionHandler
import com.pribelio.function.editor.action.Action
import com.pribelio.function.editor.action.ActionListener
import com.pribelio.function.export.ResourceWarmer
import com.pribelio.function.export.VideoExporter
import com.pribelio.function.online.OnlineDataListener
import com.pribelio.function.player.callback.PlayerListener
import com.pribelio.ui.dialog.SaveDialog
import com.pribelio.ui.widget.EffectEditLayout
import com.pribelio.ui.widget.IndicativeHorizontalScrollView
import com.pribelio.ui.widget.LoadingView
import com.pribelio.ui.widget.SavingVideoView
import com.pribelio.ui.widget.gesture.CustomGestureFrameLayout

class VideoEditorActivity : Base2Activity(), View.OnClickListener, PlayerListener, OnEffectEditListener,
    OnEffectStateChangeListener, EditActionHandler, Action, ActionListener, OnEffectSelectListener,
    OnlineDataListener, SaveDialog.TextInputListener, EffectEditLayout.OnDragStateListener,
    CustomGestureFrameLayout.OnVideoPreparedListener {
    private lateinit var mVideoEditorManager: VideoEditorManager

    private lateinit var mEffectEditLayout: EffectEditLayout
    private lateinit var mCustomGestureFrameLayout: CustomGestureFrameLayout
    private lateinit var bottomBarSecondContainer: RelativeLayout
    private lateinit var bottomFunLayout: LinearLayout
    private lateinit var functionContainer: ViewGroup
    private lateinit var bottomFunSecondLayout: LinearLayout

    private var backTabItem: ItemViewHolder? = null
    private var colorPanel: ItemViewHolder? = null
    private var leftTabItem2: ItemViewHolder? = null
    private var rightTabItem1: ItemViewHolder? = null


    private lateinit var bottomHorizontalScrollView: IndicativeHorizontalScrollView
    private lateinit var bottomFunSecondScrollView: IndicativeHorizontalScrollView
    private lateinit var bottomContainer2: ViewGroup
    private lateinit var bottomContainer3: ViewGroup
    private lateinit var mBtnRevert: ImageView
    private lateinit var mBtnRestore: ImageView
    private lateinit var mBtnPlay: ImageView
    private lateinit var mBtnFullScreen: ImageView
    private lateinit var mBtnBack: ImageView
    private lateinit var mBtnSave: TextView

    private lateinit var mSaveDialog: SaveDialog
    private var loadingView: LoadingView? = null
    private var savingView: SavingVideoView? = null
    private var funType = 0

    /**
     * 初始化View
     */
    private fun initViews() {
        // mVideoEditorManager is lateinit and is used further down, so it must be assigned before
        // initViews runs, or an UninitializedPropertyAccessException is thrown.
        bottomContainer3 = findViewById(R.id.title_panel)
        mEffectEditLayout = findViewById(R.id.effect_edit)
        mEffectEditLayout.setOnEffectStateChangeListener(this)
        mEffectEditLayout.setOnEffectSelectListener(this)
        mEffectEditLayout.setOnEffectEditListener(this)
        mEffectEditLayout.setOnDragStateListener(this)
        bottomFunLayout = findViewById(R.id.bottom_fun_layout)
        bottomBarSecondContainer = findViewById(R.id.bottom_bar_second_container)
        bottomFunSecondLayout = findViewById(R.id.bottom_fun_second_layout)
        bottomFunSecondScrollView = findViewById(R.id.bottom_fun_second_scroll_view)
        bottomHorizontalScrollView = findViewById(R.id.bottom_fun_scroll_view)
        functionContainer = findViewById(R.id.rl_function_container)
        bottomContainer2 = findViewById(R.id.revert_and_restore)
        mBtnRevert = findViewById(R.id.iv_revert)
        mBtnRevert.setOnClickListener(this)
        // Revert and restore start dimmed at 0.2; updateRevertRestoreAlpha below sets their real
        // state once the action callback is attached.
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
        mCustomGestureFrameLayout = findViewById(R.id.edit_gesture_container)
        mCustomGestureFrameLayout.setOnAddActionListener(this)
        mCustomGestureFrameLayout.setOnVideoPreparedListener(this)
        mCustomGestureFrameLayout.setOnEffectSelectListener(this)
        mCustomGestureFrameLayout.setOnEffectEditListener(this)
        initBottomItems()
        setBottomBarSecondVisible(false)

        // 设置视频编辑器回调
        mVideoEditorManager.addPlayerListener(mEffectEditLayout as PlayerListener)
        mVideoEditorManager.setActionCallback(this as Action)
        updateRevertRestoreAlpha()
        toggleLoading(true)
        mSaveDialog = SaveDialog(this)
        mSaveDialog.setCancelable(true)
        mSaveDialog.setTextInputListener(this)
        mEffectEditLayout.setOnItemListener(object : EffectEditLayout.OnItemListener {
            override fun onItemChanged() {
                refreshSeekBars()
                updateSecondLayout(isLocked(), null)
            }

        })
        // Only 1 (music list) and 2 (frame crop menu) open a panel at start; 0 and any other value
        // open none.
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

    override fun onPlaybackEnded() {
        mBtnPlay.setImageResource(R.drawable.icon_edit_play)
        mVideoEditorManager.onPlaybackCompleted(mCustomGestureFrameLayout)
    }

    override fun onPlayProgress(current: Long, total: Long, requestSeekBar: Boolean) {
        mVideoEditorManager.updateProgress(total, mCustomGestureFrameLayout, requestSeekBar)
    }

    /**
     * 显示/隐藏loading
     */
    private fun toggleLoading(show: Boolean) {
        // A ViewStub can be inflated only once and then leaves the hierarchy, so the stub is
        // looked up only while loadingView is still null. Hiding before the first show does
        // nothing.
        if (loadingView == null && show) {
            loadingView = (findViewById<View>(R.id.loading_view) as ViewStub).inflate() as LoadingView
        }
        if (show) {
            loadingView?.show()
        } else {
            loadingView?.hide()
        }
    }

    private fun showSaving(
        show: Boolean, cancel: Boolean = false, animate: Boolean = false, callback: Runnable? = null, timeout: Long = 10000L
    ) {
        // Inflated lazily on the first show, as with the loading view. The cancel button re-enters
        // this method with cancel = true.
        if (savingView == null && show) {
            savingView = (findViewById<View>(R.id.saving_view) as ViewStub).inflate() as SavingVideoView
            savingView?.setCancelClickListener { showSaving(false, true) }
        }
        if (show) {
            savingView?.show()
            // The timeout (10000 by default) and 5000 are passed to startProgress unchanged.
            savingView?.startProgress(timeout, 5000L)
        } else {
            // Cancel hides at once with no completion animation and stops both the export and the
            // resource warm-up.
            if (cancel) {
                savingView?.hide()
                VideoExporter.cancel()
                ResourceWarmer.cancel()
            } else {
                // With animate, the complete state plays first, then the callback runs and the
                // view hides after 300 ms. Without it, both happen at once. The callback always
                // runs before the hide.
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

    private fun setupBackTab(visible: Boolean, listener: View.OnClickListener = this) {
        // The holder is built only on the first call. Later calls just swap the listener and
        // visibility.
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
     * After the first call, a null textId or icon keeps the previous text or image, but the
     * listener is always replaced, even by null.
     */
    private fun setupLeftTab1(visible: Boolean, textId: Int? = null, icon: Int? = null, enabled: Boolean = true, listener: View.OnClickListener? = null): ItemViewHolder {
        if (colorPanel == null) {
            colorPanel = ItemViewHolder.Factory.createFromExisting(this, R.id.bottom_tab_item_left_1, textId, icon, listener)
        }
        colorPanel!!.setOnClickListener(listener)
        if (textId != null) {
            colorPanel!!.setText(textId)
        }
        if (icon != null) {
            colorPanel!!.setImageResource(icon)
        }
        // A disabled tab is only dimmed to 0.2. Its listener is still set, so clicks still go
        // through.
        if (enabled) {
            colorPanel!!.getRootView()?.alpha = 1f
        } else {
            colorPanel!!.getRootView()?.alpha = 0.2f
        }
        // The tag is cleared on every setup so nothing from the tab's previous use carries over.
        colorPanel!!.tag = null
        colorPanel!!.setRootVisible(visible)
        return colorPanel!!
    }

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
            leftTabItem2!!.getRootView()?.alpha = 1f
        } else {
            leftTabItem2!!.getRootView()?.alpha = 0.2f
        }
        leftTabItem2!!.tag = null
        leftTabItem2!!.setRootVisible(visible)
        return leftTabItem2!!
    }

    /**
     * Unlike the left tabs, enabled defaults to false here, so the tab shows dimmed unless enabled
     * is passed. The tag is not reset.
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
            rightTabItem1?.getRootView()?.alpha = 1f
        } else {
            rightTabItem1?.getRootView()?.alpha = 0.2f
        }
        rightTabItem1?.setRootVisible(visible)
    }

    //endregion

    companion object Launcher {
        /**
         * The extras "pick_data_temp_storage_key" and "fun_type" are the contract for opening this
         * screen. No FLAG_ACTIVITY_NEW_TASK is added, so the context is expected to be an
         * Activity.
         */
        fun start(context: Context, dataKey: String, funType: Int) {
            val bundle = Intent(context, VideoEditorActivity::class.java)
            bundle.putExtra("pick_data_temp_storage_key", dataKey)
            bundle.putExtra("fun_type", funType)
            context.startActivity(bundle)
        }
    }

}
