package com.pribelio.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.adsdk.core.loader.AdLoader
import com.android.absbase.helper.log.LogHelper
import com.android.absbase.utils.DebugUtils
import com.pribelio.R
import com.pribelio.app.Base2Activity
import com.pribelio.function.ad.config.AdConfigFactory
import com.pribelio.function.advert.callback.AdListener
import com.pribelio.function.billing.BillingPrefs
import com.pribelio.function.editor.EditorCallback
import com.pribelio.function.editor.EditorListener
import com.pribelio.function.editor.EffectListener
import com.pribelio.function.editor.VideoEditorManager
import com.pribelio.function.editor.action.ActionHistory
import com.pribelio.function.editor.action.EditActionCallback
import com.pribelio.function.editor.core.EffectGroup
import com.pribelio.function.editor.core.TransitionBean
import com.pribelio.function.export.ExportResult
import com.pribelio.function.export.VideoExporter
import com.pribelio.function.online.OnlineDataListener
import com.pribelio.ui.dialog.SaveDialog
import com.pribelio.ui.widget.EffectEditLayout
import com.pribelio.ui.widget.SavingVideoView
import com.pribelio.ui.widget.gesture.CustomGestureFrameLayout
import com.pribelio.utils.AsyncTask
import com.pribelio.utils.BitmapUtils
import com.pribelio.utils.FileUtils2
import java.io.File

class VideoEditorActivity : Base2Activity(),
    View.OnClickListener,
    AdListener,
    EditorCallback, EditorListener,
    EditActionCallback,
    ActionHistory.Action,
    ActionHistory.ActionListener,
    EffectListener, OnlineDataListener,
    SaveDialog.Listener, EffectEditLayout.Listener, CustomGestureFrameLayout.Callback {

    private var backTabItem: ItemViewHolder? = null

    private var frameItem: ItemViewHolder? = null

    private var brushPanel: ItemViewHolder? = null

    private var effectButton: ItemViewHolder? = null

    private lateinit var mSaveDialog: SaveDialog

    private var adjustPanel: ItemViewHolder? = null

    private var effectItem: ItemViewHolder? = null

    private var activeItem: ItemViewHolder? = null

    private var bottomFunLayout: LinearLayout? = null

    private var bottomBarSecondContainer: RelativeLayout? = null

    private var bottomContainer3: ViewGroup? = null

    private lateinit var mEffectEditLayout: EffectEditLayout

    private lateinit var mCustomGestureFrameLayout: CustomGestureFrameLayout

    private var btnRestore: ImageView? = null

    private var loading = false

    private var locked = false

    private var clipTimeline: EffectGroup? = null

    private var clipEditPanel: EffectGroup? = null

    private lateinit var mVideoEditorManager: VideoEditorManager

    private var savingView: SavingVideoView? = null

    private var downloader: AdLoader? = null

    /**
     * Nothing happens when no export file can be obtained. The result arrives through the exporter
     * listener, not through onPostExecute.
     */
    @Suppress("DEPRECATION")
    fun exportVideo(share: Boolean, quality: SaveDialog.Quality) {
        val dstFile = FileUtils2.getExportFile(applicationContext, 3, false)
        if (dstFile != null) {
            object : AsyncTask<Void, Void, ExportResult>() {
                @Suppress("DEPRECATION")
                override fun onPreExecute() {
                    super.onPreExecute()
                }

                override fun doInBackground(vararg params: Void): ExportResult? {
                    // Theme effects are only passed to the exporter when the editor has a clip.
                    // Otherwise null is passed.
                    val clip = if (mVideoEditorManager.hasClip) mVideoEditorManager.themeEffect() else null
                    val startTime = System.currentTimeMillis()
                    val src = mVideoEditorManager.sourceParam()
                    val dst = mVideoEditorManager.targetParam()
                    val gestureLayout = mCustomGestureFrameLayout
                    VideoExporter.export(clip,
                        src, dst, gestureLayout, dstFile.absolutePath, quality, object : VideoExporter.Listener {
                            override fun onStart() {

                            }

                            override fun onFinish(result: ExportResult) {
                                if (DebugUtils.isDebug()) {
                                    LogHelper.log(TAG, "save run time: ${System.currentTimeMillis() - startTime}")
                                }
                                // onFinish may run off the main thread, so all thumbnail and view
                                // work is posted to the UI thread.
                                runOnUiThread {
                                    var succeeded = false
                                    // Code -2 yields no thumbnail. Code 0 is the only success
                                    // case. Any other code leaves succeeded false, so no share
                                    // action is built.
                                    val thumbBitmap = if (result.code != -2) {
                                        val bitmap = if (result.code == 0) {
                                            var bitmap: Bitmap? = null
                                            // Without a clip, the thumbnail comes from the frame
                                            // at 100 of the editor preview. It is scaled to the
                                            // gesture layout's video rect.
                                            if (!mVideoEditorManager.hasClip) {
                                                bitmap = mVideoEditorManager.getFrameAt(100, gestureLayout)
                                            }
                                            // This falls back to decoding the exported file when
                                            // no preview frame is available.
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
                                                // The media scanner is notified before sharing, so
                                                // the new file is indexed when the share screen
                                                // opens.
                                                sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                                    Uri.fromFile(File(targetFilePath))))
                                                ShareActivity.share(this@VideoEditorActivity,
                                                    thumbBitmap,
                                                    targetFilePath, share)
                                            }
                                        } else {
                                            null
                                        }
                                        // For a plain save, an ad is shown first and the share
                                        // action runs when the ad exits. If showAdThen returns
                                        // false, the action runs at once. Sharing skips the ad.
                                        if (!share) {
                                            if (!showAdThen(shareAction))
                                                shareAction?.run()
                                        } else {
                                            shareAction?.run()
                                        }
                                    }
                                    // The share/ad step only starts once the saving overlay has
                                    // been hidden.
                                    showSaving(false, success = true, endAction = saving)
                                }
                            }

                        })
                    return null
                }

                @Suppress("DEPRECATION")
                override fun onPostExecute(result: ExportResult?) {
                    super.onPostExecute(result)
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL)
        }
    }

    override fun onClick(v: View?) {
        val id = v?.id
        // The first matching branch wins. Holder ids are compared in this order before the fixed
        // R.id cases.
        when (id) {
            backTabItem?.rootId -> initBottomItems()
            brushPanel?.rootId -> showBottomThemes(true)
            effectButton?.rootId -> {
                val curEffect = clipEditPanel
                // A non-editable effect is bound to both the gesture layout and the edit layout
                // before its music panel opens.
                if (curEffect != null && !curEffect.isEditable) {
                    mCustomGestureFrameLayout.setEditEffect(curEffect)
                    mEffectEditLayout.setEditEffect(curEffect)
                }

                val editPanel = clipEditPanel
                if (editPanel != null && !editPanel.isEditable) {
                    showMusicPanel(true, curEffect)
                } else {
                    showBottomMusicList(true, curEffect != null, curEffect)
                }
            }
            effectItem?.rootId -> setFrameCropMenu(true)
            frameItem?.rootId -> setBottomStickerVisible(true)
            activeItem?.rootId -> {
                addTextEffect()
                setFontEditMenu(true)
            }
            adjustPanel?.rootId -> toggleBottomFunctions(true)
            R.id.back -> {
                finish()
            }
            R.id.save -> {
                // Playback is paused and the icon reset before either the billing screen or the
                // save dialog appears.
                mVideoEditorManager.pause(mCustomGestureFrameLayout)
                updatePlayPauseIcon(false, clipTimeline)

                // The billing screen is shown only when the theme is locked, not purchased, and
                // billing is available. If billing is unavailable, saving proceeds.
                if (mVideoEditorManager.isThemeLocked() && !BillingPrefs.isPurchased() && BillingPrefs.isBillingAvailable()) {
                    BillingActivity.launch(this@VideoEditorActivity, "video-edit-theme")
                } else {
                    mSaveDialog.show()
                }
            }
            R.id.iv_revert -> {
                if (mVideoEditorManager.canRevert()) {
                    // After a history step, playback is restarted at the current time with false
                    // as its last argument.
                    mVideoEditorManager.revertEditor(this, this)
                    val pos = mVideoEditorManager.currentTime()
                    mVideoEditorManager.play(pos, mCustomGestureFrameLayout, false)
                }
            }
            R.id.iv_restore -> {
                if (mVideoEditorManager.canRestore()) {
                    mVideoEditorManager.restoreEditor(this, this)
                    val pos = mVideoEditorManager.currentTime()
                    mVideoEditorManager.play(pos, mCustomGestureFrameLayout, false)
                }
            }
            R.id.iv_play -> {
                if (mVideoEditorManager.isPlaying()) {
                    mVideoEditorManager.pause(mCustomGestureFrameLayout)
                } else {
                    // Any effect under edit is released from both layouts before playback starts.
                    mEffectEditLayout.setEditEffect(null)
                    mCustomGestureFrameLayout.setEditEffect(null)
                    val pos = mVideoEditorManager.currentTime()
                    mVideoEditorManager.play(pos, mCustomGestureFrameLayout, true)
                    updatePlayPauseIcon(false, clipTimeline)
                }
            }
            R.id.iv_full_screen -> {
                toggleFullScreen()
            }
        }
    }

    override fun onEffectIdsChanged(prevEffectBeanIds: List<Int>) {
        toggleBottomFunctions(locked)
        updateSecondLayout(locked, refresh = true)
        val ids = mVideoEditorManager.effectBeans().map {
            it.identity
        }
        // The revert/restore buttons are refreshed only when merging the new ids with the previous
        // ones reports a change.
        if (mVideoEditorManager.mergeEffectIds(ids, prevEffectBeanIds)) {
            updateRevertRestoreAlpha()
        }
    }

    override fun onBackPressed() {
        // While the saving overlay is visible, back hides it instead of leaving the editor.
        if (savingView?.visibility == View.VISIBLE) {
            showSaving(false, true)
        } else {
            super.onBackPressed()
        }
    }

    override fun onPendingRefresh() {
        // A pending refresh only reopens the themes panel while loading is set.
        if (loading) {
            showBottomThemes(true)
        }
    }

    private fun trackSaveEvent() {
        // The loader is created lazily here and shared with showAdThen and closeAd.
        if (downloader == null) {
            downloader = AdLoader()
        }
        downloader?.track("editor_save", AdConfigFactory.config())
    }

    private fun showAdThen(onExitAction: Runnable?): Boolean {
        // This returns false while no loader exists, so callers must run the action themselves.
        return downloader?.show(this, onExitAction) ?: false
    }


    private fun closeAd() {
        downloader?.close()
    }

    data class CutTo(val cutType: String, val effectBean: TransitionBean?)

    companion object {
        /**
         * The editor reads these two extra keys, the temp storage key for picked data and the
         * function type.
         */
        fun start(context: Context, dataKey: String, funType: Int) {
            val starter = Intent(context, VideoEditorActivity::class.java)
            starter.putExtra("pick_data_temp_storage_key", dataKey)
            starter.putExtra("fun_type", funType)
            context.startActivity(starter)
        }
    }

}
