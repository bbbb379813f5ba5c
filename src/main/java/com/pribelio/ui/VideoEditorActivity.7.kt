package com.pribelio.ui

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.android.absbase.utils.ResourceUtils
import com.android.absbase.utils.ToastUtils
import com.pribelio.R
import com.pribelio.app.Base2Activity
import com.pribelio.function.editor.EditorCallback
import com.pribelio.function.editor.EditorListener
import com.pribelio.function.editor.EditorStateListener
import com.pribelio.function.editor.action.ActionCallback
import com.pribelio.function.editor.action.Action
import com.pribelio.function.editor.action.ActionListener
import com.pribelio.function.editor.core.EffectGroup
import com.pribelio.function.music.MusicRepository
import com.pribelio.function.music.SongInfo
import com.pribelio.function.online.OnlineItem
import com.pribelio.function.online.OnlineDataListener
import com.pribelio.function.online.download.DownloadListener
import com.pribelio.function.overlay.OverlayRepository
import com.pribelio.function.playback.audio.MusicListener
import com.pribelio.plugins.theme.AudioStyle
import com.pribelio.ui.view.saving.SaveListener
import com.pribelio.ui.widget.EffectEditLayout
import com.pribelio.ui.widget.gesture.CustomGestureFrameLayout
import com.pribelio.utils.AppCleaner
import com.pribelio.utils.BitmapUtils
import java.util.ArrayList
import java.util.Collections

class VideoEditorActivity : Base2Activity(), View.OnClickListener, MusicListener,
    EditorListener, EditorCallback, ActionCallback, Action, ActionListener,
    EditorStateListener, OnlineDataListener, SaveListener, EffectEditLayout.Listener,
    CustomGestureFrameLayout.Listener {
    /**
     * Entry point for opening the editor; the caller passes a data key and a function type, which
     * travel as intent extras under the keys below.
     */
    companion object Launcher {
        private const val EXTRA_FUN_TYPE = "fun_type"
        private const val EXTRA_PICK_DATA_KEY = "pick_data_temp_storage_key"

        fun start(context: Context, dataKey: String, funType: Int) {
            val intent = Intent(context, VideoEditorActivity::class.java)
            intent.putExtra(EXTRA_PICK_DATA_KEY, dataKey)
            intent.putExtra(EXTRA_FUN_TYPE, funType)
            context.startActivity(intent)
        }
    }

    private var volumePanel: ItemViewHolder? = null
    private var blurPanel: ItemViewHolder? = null
    private var bottomFunLayout: LinearLayout? = null
    private var bottomFunSecondLayout: LinearLayout? = null
    private var bottomBarSecondContainer: RelativeLayout? = null
    private var cropItems: ArrayList<ItemViewHolder> = ArrayList()
    /**
     * Counts local holders and online holders already available when the list is built, and grows
     * by one each time a download finishes.
     */
    private var scale = 0

    /**
     * 显示或隐藏底部音乐列表
     */
    private fun showBottomMusicList(
        show: Boolean,
        merge: Boolean = false,
        group: EffectGroup? = null,
        premium: Boolean = false
    ) {
        // The click handlers below capture this call's merge, group and premium values, so they
        // are rebound on every show rather than kept from an earlier call.
        if (show) {
            val onClickListener = View.OnClickListener { view ->
                val id = view.id
                if (blurPanel != null && id == blurPanel!!.rootId) {
                    handleBooleanClip(false, group)
                    var extras: Bundle? = null
                    if (merge && group != null) {
                        extras = Bundle()
                        // Only a merge with a known group passes its effect id to the picker;
                        // otherwise the picker starts with no extras.
                        extras.putInt("replace_effect_id", group.effectId)
                    }
                    LocalMusicActivity.start(this@VideoEditorActivity, 10002, extras)
                } else if (volumePanel != null && id == volumePanel!!.rootId) {
                    if (merge) {
                        // Reads as (group != null && group.isApplied) || premium, so premium alone
                        // closes the list even when group is null.
                        if (group != null && group.isApplied || premium) {
                            showBottomMusicList(false)
                        } else {
                            showMusicPanel(true, group, false)
                        }
                    } else {
                        showBottomMusicList(false)
                    }
                }
            }
            // Set again on every show because the listener closes over this call's arguments; a
            // holder reused from an earlier build would otherwise keep stale values.
            blurPanel?.setOnClickListener(onClickListener)

            // Colour, size and typeface are resolved once per call and shared by every holder the
            // creator below builds.
            val musicTextColor = ResourcesCompat.getColor(
                resources,
                R.color.video_edit_bottom_online_music_text_color, null
            )
            val onlineItemMusicWidth = ResourceUtils.getDimension(R.dimen.video_edit_bottom_item_music_online_width).toInt()
            val onlineItemMusicMargin = ResourceUtils.getDimension(R.dimen.video_edit_bottom_item_music_online_margin).toInt()
            val typeface = Typeface.defaultFromStyle(Typeface.BOLD)
            // Each online holder is a square of onlineItemMusicWidth on both sides, centred, with
            // equal left and right margins.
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

            val onItemClickListener = View.OnClickListener { view ->
                val holder = view.tag as ItemViewHolder
                val item = holder.tag
                when (item) {
                    is String -> {
                        val songInfo = SongInfo.CREATOR.fromPath(item)
                        if (merge) {
                            attachMusic(songInfo, item)
                        } else {
                            applyMusicEffect(songInfo, getClipEditPanel()?.effectId, false, false)
                        }
                    }

                    is AudioStyle -> {
                        // A style with no cachePath does nothing on click.
                        item.cachePath?.also { cachePath ->
                            val songInfo = SongInfo.CREATOR.fromPath(cachePath)
                            if (merge) {
                                attachMusic(songInfo, cachePath)
                            } else {
                                applyMusicEffect(songInfo, getClipEditPanel()?.effectId, false, false)
                            }
                        }
                    }

                    is OnlineItem -> {
                        // Order matters: a cached song is used directly, a local one only if its
                        // cover exists, and anything else is downloaded.
                        if (MusicRepository.isCached(item)) {
                            val songInfo = MusicRepository.toSongInfo(item)
                            if (merge) {
                                val cachePath = MusicRepository.songPath(item)
                                attachMusic(songInfo, cachePath)
                            } else {
                                applyMusicEffect(songInfo, getClipEditPanel()?.effectId, false, item.isPremium())
                            }
                        } else if (item.isLocal()) {
                            if (MusicRepository.hasCover(item)) {
                                val songInfo = MusicRepository.toSongInfo(item)
                                if (merge) {
                                    val cachePath = MusicRepository.songPath(item)
                                    attachMusic(songInfo, cachePath)
                                } else {
                                    applyMusicEffect(songInfo, getClipEditPanel()?.effectId, false, item.isPremium())
                                }
                            } else {
                                // A local item without its cover cannot be used, so only the error
                                // toast is shown.
                                ToastUtils.show(getString(R.string.download_error_tips))
                            }
                        } else {
                            // download
                            val downloadListener: DownloadListener = object : DownloadListener {
                                override fun onStart() {
                                    // Progress runs against a maximum of 100 and starts from zero
                                    // on every download.
                                    holder.circleProgressBar?.setMaxProgress(100)
                                    holder.circleProgressBar?.setProgress(0)
                                }

                                override fun onFinish() {
                                    if (MusicRepository.hasCover(item)) {
                                        holder.containerView?.visibility = View.GONE
                                        holder.downloadView?.visibility = View.GONE
                                        holder.maskView?.visibility = View.GONE
                                        holder.crownView?.visibility = View.VISIBLE
                                        // The holder must still be in cropItems here; indexOf
                                        // returns -1 otherwise and the swap would throw.
                                        val holderIndex = cropItems.indexOf(holder)
                                        // Moves the finished holder to index scale, and the
                                        // increment makes the next finished download land one slot
                                        // later.
                                        Collections.swap(cropItems, holderIndex, scale)
                                        scale++
                                        if (isExporting()) {
                                            layoutBottomSecondItems(cropItems, Gravity.START, null, null)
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

                                override fun onFailed() {
                                    // Failure restores the download icon, and the crown only for
                                    // premium items, matching how the row looked before the
                                    // download started.
                                    holder.downloadView?.visibility = View.VISIBLE
                                    if (item.isPremium()) {
                                        holder.crownView?.visibility = View.VISIBLE
                                    }
                                    holder.containerView?.visibility = View.GONE
                                    holder.maskView?.visibility = View.GONE
                                }
                            }
                            // The progress container and mask replace the crown and download icon
                            // until onFinish or onFailed runs.
                            holder.containerView?.visibility = View.VISIBLE
                            holder.maskView?.visibility = View.VISIBLE
                            holder.crownView?.visibility = View.GONE
                            holder.downloadView?.visibility = View.GONE
                            MusicRepository.download(item, downloadListener)
                        }
                    }
                }
            }

            val audioStyleItemCount = OverlayRepository.audioStyles().size
            val localItemCount = MusicRepository.localItems.size
            val onlineItemCount = MusicRepository.onlineItems.size
            // The leading 1 is the local-music entry. With 3 audio styles, 2 local items and 4
            // online items the list must hold 10 holders, or it is rebuilt.
            val totalItemCount = 1 + audioStyleItemCount + localItemCount + onlineItemCount
            if (cropItems.size != totalItemCount) {
                cropItems.clear()
                // The local-music entry is always index 0 and is wired to onClickListener, not to
                // the item listener.
                blurPanel = ItemViewHolder.Factory.createFromLayout(
                        this@VideoEditorActivity, R.layout.edit_bottom_item_view,
                        R.string.video_edit_bottom_item_music_local,
                        R.drawable.icon_edit_music_local, onClickListener
                )

                cropItems.add(blurPanel!!)

                for (style in OverlayRepository.audioStyles()) {
                    val holder = onlineBottomMusicVHCreator()
                    holder.tag = style
                    holder.text = style.name ?: ""
                    holder.imageResource = R.drawable.icon_album_default
                    AppCleaner.loadImage(
                            style.smallImgCachePath,
                            holder.imageView
                    )
                    holder.setOnClickListener(onItemClickListener)
                    cropItems.add(holder)
                }

                for (style in MusicRepository.localItems) {
                    val holder = onlineBottomMusicVHCreator()
                    holder.text = style.name ?: ""
                    // A cover that fails to load leaves the holder's default image.
                    BitmapUtils.loadBitmap(style.coverPath)?.also { bitmap ->
                        holder.setImageBitmap(bitmap)
                    }
                    // Local items are tagged with their id, so a click on them is handled by the
                    // branch that matches that tag's type.
                    holder.tag = style.id
                    holder.setOnClickListener(onItemClickListener)

                    cropItems.add(holder)
                    scale++
                }

                val downloadItems: MutableList<ItemViewHolder> = ArrayList()
                val loadedItems: MutableList<ItemViewHolder> = ArrayList()
                for (entry in MusicRepository.onlineItems.entries) {
                    val itemName = entry.key
                    val item = entry.value
                    val holder = onlineBottomMusicVHCreator()
                    holder.text = item.name
                    holder.tag = item
                    holder.setOnClickListener(onItemClickListener)
                    holder.maskView?.visibility = View.GONE
                    // The crown shows whether an item is premium, whatever its download state.
                    if (item.isPremium()) {
                        holder.crownView?.visibility = View.VISIBLE
                    } else {
                        holder.crownView?.visibility = View.GONE
                    }
                    when {
                        MusicRepository.isCached(item) -> {
                            // decodeFile returns null when the cover cannot be read, which leaves
                            // the default image.
                            BitmapFactory.decodeFile(MusicRepository.coverPath(item))?.also { bitmap ->
                                holder.setImageBitmap(bitmap)
                            }
                            loadedItems.add(holder)
                            scale++
                        }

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
                            scale++
                        }

                        else -> {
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
                // Items that are already usable go before those still to download, so undownloaded
                // songs always sit at the end of the row.
                cropItems.addAll(loadedItems)
                cropItems.addAll(downloadItems)
            } else {
                // Index 0 is skipped because the local-music entry keeps onClickListener; only the
                // song holders get the item listener with this call's arguments.
                cropItems.forEachIndexed { index, item ->
                    if (index > 0) {
                        item.setOnClickListener(onItemClickListener)
                    }
                }
            }
            setupBackTab(show, onClickListener)
            layoutBottomSecondItems(cropItems, Gravity.START, null, null)
        } else {
            // Hiding the music list restores the main bottom items instead of the second row.
            initBottomItems()
        }
    }
}
