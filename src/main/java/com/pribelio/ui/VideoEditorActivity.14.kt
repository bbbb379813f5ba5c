package com.pribelio.ui

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.android.absbase.utils.ScreenUtils
import com.pribelio.R
import com.pribelio.app.Base2Activity
import com.pribelio.function.billing.BillingPrefs
import com.pribelio.function.player.callback.PlayerListener
import com.pribelio.function.editor.EditorCallback
import com.pribelio.function.editor.EditorListener
import com.pribelio.function.editor.EffectSelectionListener
import com.pribelio.function.editor.VideoEditorManager
import com.pribelio.function.editor.action.ActionHistory
import com.pribelio.function.editor.action.ActionSource
import com.pribelio.function.editor.action.DurationAction
import com.pribelio.function.editor.core.EditState
import com.pribelio.function.editor.core.EffectGroup
import com.pribelio.function.editor.core.TransitionBean
import com.pribelio.function.online.OnlineConfigManager
import com.pribelio.ui.dialog.AlertDialogs
import com.pribelio.ui.dialog.SaveDialog
import com.pribelio.ui.widget.EffectEditLayout
import com.pribelio.ui.widget.gesture.CustomGestureFrameLayout

class VideoEditorActivity : Base2Activity(), View.OnClickListener, PlayerListener,
    EditorListener, EditorCallback, ActionSource, ActionHistory.Action, ActionHistory.ActionListener,
    EffectSelectionListener, OnlineConfigManager.OnlineDataListener, SaveDialog.Listener,
    EffectEditLayout.Listener, CustomGestureFrameLayout.Listener {

    companion object Launcher {
        fun start(context: Context, dataKey: String, type: Int) {
            val intent = Intent(context, VideoEditorActivity::class.java)
            intent.putExtra("pick_data_temp_storage_key", dataKey)
            intent.putExtra("fun_type", type)
            context.startActivity(intent)
        }
    }

    private var clipTimeline: EffectGroup? = null
    private lateinit var mVideoEditorManager: VideoEditorManager
    private var currentClip: EditState? = null
    private var enabled = false

    private lateinit var mFunctionContainer: ViewGroup
    private var fullScreenMode = false
    private lateinit var mBtnFullScreen: ImageView
    private lateinit var mBtnRevert: ImageView
    private lateinit var mBtnRestore: ImageView
    private lateinit var mRevertAndRestoreLayout: ViewGroup
    private lateinit var mTitlePanel: ViewGroup
    private lateinit var mBtnSave: TextView
    private var locked = false

    private lateinit var mCustomGestureFrameLayout: CustomGestureFrameLayout
    private lateinit var mEffectEditLayout: EffectEditLayout

    private var mNeedResumeEffect = false
    private var mTrimShown = false

    private fun refreshEditState() {
        mVideoEditorManager.refresh()
        mEffectEditLayout.refresh()
        mCustomGestureFrameLayout.refresh()
        if (mNeedResumeEffect) {
            // The gesture layer is resynced to the current time only when mNeedResumeEffect is
            // set.
            mVideoEditorManager.syncGesture(mVideoEditorManager.currentTime, mCustomGestureFrameLayout, false)
        }
        if (mVideoEditorManager.isPlaying) {
            showPauseIcon()
        } else {
            showPlayIcon()
        }
        updateRevertRestoreAlpha()

        // The premium badge shows only when the edit needs premium, nothing is purchased, and the
        // offer has already been shown. Otherwise any badge is cleared.
        if (mVideoEditorManager.needsPremium() && !BillingPrefs.isPurchased() && BillingPrefs.isOfferShown()) {
            val premiumDrawable = resources.getDrawable(R.drawable.icon_setting_premium)
            val w = premiumDrawable.intrinsicWidth
            val h = premiumDrawable.intrinsicHeight
            val margin = ScreenUtils.dpToPx(10f)
            // The left bound is negative, so the icon shifts left by 10dp while keeping width w.
            // With w = 48 and margin = 30 px, the bounds run from -30 to 18. setCompoundDrawables
            // draws with these bounds as given.
            premiumDrawable.setBounds(-margin, 0, w - margin, h)
            mBtnSave.setCompoundDrawables(premiumDrawable, null, null, null)
        } else {
            mBtnSave.setCompoundDrawables(null, null, null, null)
        }
    }

    override fun onEffectSelected(bean: EditState) {
        // A transition is bound to the bottom panel by its index and is not given to the gesture
        // layer.
        if (bean is TransitionBean) {
            mEffectEditLayout.bindEffect(bean)
            showBottomFun(true, bean.index, bean)
        } else {
            showEffectPanel(bean)
            mEffectEditLayout.bindEffect(bean)
            mCustomGestureFrameLayout.setEffect(bean)
        }
    }

    override fun onEffectBeanChanged(bean: EditState) {
        showEffectPanel(bean)
        mEffectEditLayout.bindEffect(bean)
        mCustomGestureFrameLayout.setEffect(bean)
    }

    override fun clearSelection() {
        showEffectPanel(null)
        mEffectEditLayout.bindEffect(null)
        mCustomGestureFrameLayout.setEffect(null)
    }

    override fun commitEffect(bean: EditState?, resume: Boolean, fromUser: Boolean) {
        // The gesture is synced even when bean is null. History and refresh run only when there is
        // a bean.
        mVideoEditorManager.syncGesture(mVideoEditorManager.currentTime, mCustomGestureFrameLayout, false)
        bean?.let {
            syncEffectTiming(it)
            refreshEditState()
        }
    }

    private fun syncEffectTiming(effect: EditState) {
        // The old state is a copy whose range is reset to the layout's previous start and end, so
        // it records the timing from before the edit. For example, an effect dragged from
        // 1000..3000 to 2000..4000 gives a parent holding 1000..3000 and a child holding
        // 2000..4000.
        val oldState = effect.copy()
        oldState.range.start = mEffectEditLayout.prevDstStartTime
        oldState.range.end = mEffectEditLayout.prevDstEndTime
        val action = DurationAction(oldState)
        val newAction = DurationAction(effect.copy())
        // The new timing is linked to the old one as its parent, and both go to history as one
        // action.
        newAction.setParent(action)
        onAction(newAction)
    }

    override fun onEditorRefresh() {
        refreshEditState()
    }

    override fun updateEffectTime(effect: EditState, targetTime: Long, newEnd: Long?, isGesture: Boolean) {
        mVideoEditorManager.moveEffect(effect, targetTime, newEnd)
        refreshEditState()
        if (isGesture) {
            syncEffectTiming(effect)
            // A gesture move reopens the trim panel for currentClip so it reflects the new times.
            if (mTrimShown) setTrimVisible(true, currentClip)
        }
    }

    override fun updateEffectRange(effect: EditState, newStart: Long, newEnd: Long, adjustEnd: Boolean) {
        mVideoEditorManager.setEffectRange(effect, newStart, newEnd, adjustEnd)
        refreshEditState()
        // A range change reopens the trim panel only while enabled is set.
        if (mTrimShown && enabled) setTrimVisible(true, currentClip)
    }

    override fun openAlbumPicker() {
        AlbumActivity.launch(this, "dlakjsot", mVideoEditorManager.pickLimit, 10003)
    }

    override fun removeEffect(effect: EditState) {
        updatePlayPauseIcon(false, clipTimeline)
        mVideoEditorManager.detachGesture(mCustomGestureFrameLayout)
        mVideoEditorManager.setCurrentEffect(effect)
        mCustomGestureFrameLayout.select(effect)
        if (locked) {
            toggleBottomFunctions(true)
        }
        refreshEditState()
    }

    private fun deleteEffect(effect: EditState, callback: Runnable?) {
        // removeEffect and then the callback run only when the user confirms the dialog.
        val okListener: () -> Unit = {
            removeEffect(effect)
            callback?.run()
        }
        AlertDialogs.show(this, R.string.video_edit_dialog_del_effect_desc,
            -1, R.string.video_edit_dialog_btn_cancel, R.string.video_edit_dialog_btn_yes, okListener)
    }

    fun removeEffects(effects: List<EditState>) {
        val ids = effects.map { it.identity }
        // The screen refreshes only when the manager reports that something was removed.
        if (mVideoEditorManager.removeEffects(ids)) {
            refreshEditState()
        }
    }

    private fun updateRevertRestoreAlpha() {
        // Buttons stay visible but are dimmed to 0.2 when undo or redo is unavailable.
        if (mVideoEditorManager.canRevert()) mBtnRevert.alpha = 1.0f else mBtnRevert.alpha = 0.2f
        if (mVideoEditorManager.canRestore()) mBtnRestore.alpha = 1.0f else mBtnRestore.alpha = 0.2f
    }

    private fun toggleFullScreen() {
        fullScreenMode = !fullScreenMode
        if (fullScreenMode) {
            // Full screen clears the selection and blocks editing before the panels are hidden.
            mCustomGestureFrameLayout.prohibitEditing = true
            mCustomGestureFrameLayout.setEffect(null)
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
        val duration = mVideoEditorManager.timeline.duration
        // Only effects that start before the timeline ends and have a positive length are
        // exported. With duration 10000, an effect starting at 10000 is dropped.
        val videoEffects = mVideoEditorManager.timeline.effects
            .filter { it.mode != 1 && it.range.start < duration && it.range.duration > 0 }
            .toMutableList()
        val audioEffects = mVideoEditorManager.audioTimeline.effects
            .filter { it.mode != 1 && it.range.start < duration && it.range.duration > 0 }
        // Audio effects are merged into videoEffects, so that list holds every effect to export.
        videoEffects.addAll(audioEffects)

        // If no effect passes the filter, nothing happens: no saving view and no export.
        if (videoEffects.isNotEmpty() || audioEffects.isNotEmpty()) {
            val shouldShowAd = InterstitialGate.Builder().addId(1).canShow(this)
            // The save event is tracked here only when no interstitial will be shown.
            if (!shouldShowAd) {
                trackSaveEvent()
            }
            showSaving(true, duration = mVideoEditorManager.timeline.duration)
            exportVideo(shouldShowAd, quality)
        }
    }
}
