package com.pribelio.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.support.annotation.UiThread
import android.support.v4.content.res.ResourcesCompat
import android.view.Gravity
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.android.absbase.utils.ResourceUtils
import com.android.absbase.utils.ScreenUtils
import com.pribelio.R
import com.pribelio.app.Base2Activity
import com.pribelio.function.AspectRatio
import com.pribelio.function.editor.EditorCallback
import com.pribelio.function.editor.EditorListener
import com.pribelio.function.editor.EditorStateListener
import com.pribelio.function.editor.action.ActionHandler
import com.pribelio.function.editor.action.ActionHistory
import com.pribelio.function.editor.action.ActionType
import com.pribelio.function.editor.action.PayloadAction
import com.pribelio.function.editor.core.EffectGroup
import com.pribelio.function.editor.core.EditState
import com.pribelio.function.editor.core.OpacityEditorBean
import com.pribelio.function.media.core.MediaCallback
import com.pribelio.function.online.OnlineConfigManager
import com.pribelio.function.sticker.StickerManager
import com.pribelio.function.sticker.StickerType
import com.pribelio.ui.dialog.SaveDialog
import com.pribelio.ui.widget.CircleSeekBar
import com.pribelio.ui.widget.CustomNumSeekBar
import com.pribelio.ui.widget.EffectEditLayout
import com.pribelio.ui.widget.IndicativeHorizontalScrollView
import com.pribelio.ui.widget.NumSeekListener
import com.pribelio.ui.widget.gesture.CustomGestureFrameLayout
import com.pribelio.utils.AppCleaner
import com.pribelio.utils.BitmapUtils

class VideoEditorActivity : Base2Activity(), View.OnClickListener,
    MediaCallback,
    EditorCallback,
    EditorListener,
    ActionHandler,
    ActionHistory.Action,
    ActionHistory.ActionListener,
    EditorStateListener,
    OnlineConfigManager.OnlineDataListener,
    SaveDialog.Listener,
    EffectEditLayout.Listener,
    CustomGestureFrameLayout.Listener {

    /**@UiThread
     * 显示/隐藏透明度编辑模式
     */
    private fun showOpacityPanel(show: Boolean) {
        // A fresh listener is built on every call, but only the seek bar of the first inflation
        // gets one. Later calls hand their new listener to setupBackTab only.
        if (show) {
            val onSeekBarChangedListener = object : OnClickListener, NumSeekListener {
                // Opacity when the current drag began; stays 100 until a drag starts on an
                // OpacityEditorBean.
                private var lastOpacity: Int = 100

                override fun onClick(view: View?) {
                    val vId = view?.id
                    if (vId == getVolumePanel()?.rootId) {
                        updateR(false)
                    }
                }

                // Applies each step to the bean live and refreshes it, but records no history; the
                // undo entry is made once in onStopTracking.
                override fun onProgressChanged(seekBar: CustomNumSeekBar, progress: Int,
                                               fromUser: Boolean) {
                    val resources = resources
                    val txt: String = resources.getString(
                            R.string.video_edit_bottom_item_font_opacity_text,
                            progress.toString())
                    setMaxProgress(progress)
                    getProgressText()?.text = txt
                    val b = getGestureLayout().getCurrentEditorBean() as? OpacityEditorBean
                    b?.let {
                        it.opacity = progress
                        getGestureLayout().refreshEditorBean(it)
                    }
                }

                // Remembers the starting value so the whole drag becomes one action.
                override fun onStartTracking(seekBar: CustomNumSeekBar) {
                    val b = getGestureLayout().getCurrentEditorBean() as? OpacityEditorBean
                    b?.let {
                        lastOpacity = it.opacity
                    }
                }

                override fun onStopTracking(seekBar: CustomNumSeekBar) {
                    val b = getGestureLayout().getCurrentEditorBean() as? OpacityEditorBean
                    b?.let {
                        // Payload A is the opacity at drag start and payload B the opacity at drag
                        // end, so one drag gives one action however many steps it had.
                        val action = PayloadAction(it)
                        action.setType(ActionType.TYPE_OPACITY)
                        action.setPayloadB(it.opacity)
                        action.setPayloadA(lastOpacity)
                        this@VideoEditorActivity.onAction(action)
                    }
                }
            }
            // The panel is inflated and sized once and reused on later shows.
            if (controlGroup == null) {
                // Control Layout init.
                val layout = layoutInflater.inflate(R.layout.layout_text_opacity, null)
                        as ViewGroup
                opacitySeekBar = layout.findViewById(R.id.seekbar)
                        as CircleSeekBar?
                opacitySeekBar?.setOnSeekBarChangeListener(onSeekBarChangedListener)
                opacityTextView = layout.findViewById(R.id.textview)
                controlGroup = layout
                val margin = ResourceUtils.getDimension(R.dimen.video_edit_bottom_text_font_opacity_margin)
                // Width left after both side margins and the back button, e.g. 1080 - 2 * 16 - 120
                // = 928 px.
                val width = ScreenUtils.getScreenWidth() - margin * 2 - secondBtnWidth
                val lp = LinearLayout.LayoutParams(width.toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
                layout.layoutParams = lp
            }
            val bean = currentEditorBean as? OpacityEditorBean
            // With no OpacityEditorBean selected the bar shows full opacity, 100.
            val progress = bean?.opacity ?: 100
            opacitySeekBar?.setProgress(progress)
            // Set back tab button for control panel.
            setupBackTab(show, onSeekBarChangedListener)
            // Non-null here because the first call fills controlGroup above.
            val items = arrayOf(controlGroup!!)
            layoutBottomViews(items.asList(), Gravity.CENTER)
            // The panel is one fixed-width view, so the strip must not scroll.
            bottomHorizontalScrollView.setScrollable(false)
        } else {
            setFontEditMenu(true)
        }
    }

    private var bottomStickerShown = false

    /**
     * Sticker panel
     */
    @UiThread
    private fun setBottomStickerVisible(show: Boolean) {
        val onClickListener : OnClickListener = object : OnClickListener {
            override fun onClick(v: View?) {
                // Every holder reaching this listener must carry a String tag, the package key,
                // unless it is the volume panel.
                val holder = v!!.tag as ItemViewHolder
                if (holder == getVolumePanel()) {
                    setPendingSave(false)
                    updateI(false)
                } else {
                    val pckName = holder.tag as String
                    populateSecondLayout(true, pckName)
                    selectBottomItem(holder)
                }
            }
        }
        val createHolder1 = fun(clickListener: OnClickListener?): ItemViewHolder {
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
            // Holders are built only once; later shows reuse frameBuffer, and itemCount grows only
            // during this build.
            if (frameBuffer.isEmpty()) {
                // Local.
                val holderL = ArrayList<ItemViewHolder>()
                // Online.
                val holderO = ArrayList<ItemViewHolder>()
                // Init local sticker items.
                val localPackages = StickerManager.packageNames()
                for (pack in localPackages) {
                    val sp = StickerManager.findPack(pack)
                    if (sp != null) {
                        val createHolder = createHolder1(onClickListener)
                        // A zero id means the pack has no icon, so the default image stays.
                        if (sp.iconResId != 0) {
                            createHolder.setImageResource(sp.iconResId)
                        }
                        createHolder.setTag(pack)
                        holderL.add(createHolder)
                        itemCount++
                    }
                }
                val onlinePackages = StickerManager.onlineItems()
                for ((key, value) in onlinePackages) {
                    val createHolder = createHolder1(onClickListener)
                    if (value.isPremium) {
                        createHolder.crownView?.visibility = View.VISIBLE
                    } else {
                        createHolder.crownView?.visibility = View.GONE
                    }
                    // Downloaded online packs go into the local list, so they come before packs
                    // still to download.
                    if (value.isDownloaded) {
                        // If downloaded, we should use local resource icon
                        val res = StickerManager.findResource(value)
                        createHolder.downloadView?.visibility = View.GONE
                        val imgResId = res?.iconResId
                        if (res != null && imgResId != null && imgResId != 0) {
                            val bmp = BitmapFactory.decodeResource(res.resources, imgResId)
                            createHolder.setImageBitmap(bmp)
                        }
                        createHolder.setTag(key)
                        holderL.add(createHolder)
                        itemCount++
                    } else {
                        // Not-yet-downloaded items get no tag, and their click listener is
                        // replaced with a retry/download one instead of the shared listener.
                        val downloadCallback = DownloadCallback(this@VideoEditorActivity, createHolder,
                                value, key, onClickListener)
                        val clickListener = RetryClickListener(
                                createHolder,
                                value,
                                downloadCallback)
                        createHolder.setOnClickListener(clickListener)
                        // TextView.
                        createHolder.textView?.visibility = View.GONE
                        // Download icon.
                        createHolder.downloadView?.visibility = View.VISIBLE
                        // Mask.
                        createHolder.maskView?.visibility = View.VISIBLE
                        AppCleaner.loadImage(value.iconUrl, R.drawable.icon_album_default,
                                createHolder.imageView)
                        holderO.add(createHolder)
                    }
                }
                // Add local items first.
                frameBuffer.addAll(holderL)
                // Add online items at last position.
                frameBuffer.addAll(holderO)
            }
            // Set back tab button.
            setupBackTab(show, onClickListener)
            // Layout bottom items.
            layoutBottomSecondItems(frameBuffer, Gravity.START)
            // Requires at least one local package; indexing an empty list throws. frameBuffer[0]
            // is that pack's holder only when findPack found it.
            val pckName = StickerManager.packageNames()[0]
            populateSecondLayout(true, pckName)
            selectBottomItem(frameBuffer[0])
        } else {
            // Hiding resets dataKey to null, so the next show always rebuilds the second row.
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
        var k = key
        // Identity check: only the same String instance counts as already shown; an equal copy
        // rebuilds the row.
        if (show && dataKey === k) {
            // The same key is already shown.
            return
        }
        if (!show) {
            k = null
        }
        dataKey = k
        // Old items are cleared before the new key's items are added, so the row never mixes two
        // packs.
        bottomFunSecondLayout.removeAllViews()
        setBottomBarSecondVisible(show)
        if (show) {
            // The tag is a file path for pack stickers and a full-size Bitmap for resource
            // stickers; handleObject gets it with the key.
            val onClickListener = OnClickListener {
                val tag = it.tag
                handleObject(tag, key)
            }
            key?.let {
                val pack = StickerManager.findPack(it)
                if (pack != null && pack.isAvailable) {
                    val w: Int
                    val m: Int
                    val imgSize: Int
                    // Emoji packs use their own item width, margin and thumbnail size; every other
                    // type shares the "other" sizes.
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
                    val urls = pack.stickerPaths
                    // A path that fails to decode is skipped; the remaining paths are still added.
                    urls?.forEach { url ->
                        val bmp = BitmapUtils.decodeFile(url,
                                imgSize, imgSize)
                        bmp?.let {
                            addSecondItem(it, url, onClickListener, w, m)
                        }
                    }
                }
                // Not an else branch: a key found both as a pack and as a resource gets both sets
                // of items appended.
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
                            // Decoded a second time at full size; the thumbnail is shown and the
                            // full bitmap becomes the item's tag.
                            val bmp = BitmapUtils.decodeSticker(item.resources!!, prefix, id) ?: return
                            addSecondItem(thumbBitmap, bmp, onClickListener, w, m)
                        }
                    }
                }
            }
        }
    }
    private var dataKey: String? = null

    private var bottomFunLayout: LinearLayout? = null

    private val secondBtnWidth: Float
    /**
     * Bottom edit menu selected item
     */
    private var cancelPanel: ItemViewHolder? = null

    /**
     * Only one bottom item is highlighted: the previous one goes back to black before the new one
     * is marked.
     */
    private fun selectBottomItem(holder: ItemViewHolder? = null, force: Boolean = false) {
        if (holder != null) {
            cancelPanel?.rootView?.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.black, null))
            holder.rootView?.setBackgroundColor(
                    ResourcesCompat.getColor(resources,
                    R.color.video_edit_bottom_selected_background_color, null))
            cancelPanel = holder
        }
        // force blackens the current selection but keeps it in cancelPanel, so the next selection
        // still resets it.
        if (force) {
            cancelPanel?.rootView?.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.black, null))
        }
    }

    private lateinit var bottomFunSecondLayout: LinearLayout

    private var opacityTextView: TextView? = null

    private var opacitySeekBar: CircleSeekBar? = null

    private lateinit var gestureLayout: CustomGestureFrameLayout

    private lateinit var bottomHorizontalScrollView: IndicativeHorizontalScrollView

    private var clipEditPanel: EffectGroup? = null

    private var currentEditorBean: EditState? = null

    private var ratioHolders = ArrayList<ItemViewHolder>()
    /**
     * 已选的比例
     */
    private var lastSelectedRatioHolder: ItemViewHolder? = null

    private var frameCropItems = ArrayList<ItemViewHolder>()

    private var frameBuffer = ArrayList<ItemViewHolder>()

    private var itemCount: Int = 0

    private var controlContainer: ViewGroup? = null

    private var controlGroup: ViewGroup? = null

    /**@UiThread
     * 更新选中比例视图
     */
    private fun updateRatioSelection() {
        val ratio = gestureLayout.getRatio()
        val ratioType = gestureLayout.getRatioType()
        // Ratios are matched by AspectRatio.isSameRatio, not by holder identity.
        ratioHolders.find {
            val tag = it.tag as? AspectRatio
            tag != null && AspectRatio.isSameRatio(ratio, tag)
        }?.let {
            selectRatioItem(it)
        }
        // The old frame-crop highlight is cleared first. If nothing matches, none is highlighted
        // and lastSelectedRatioHolder still points at the old holder.
        lastSelectedRatioHolder?.rootView?.setBackgroundColor(
                ResourcesCompat.getColor(resources, R.color.black, null))
        frameCropItems.find {
            // A tag that is not an Int counts as type 0.
            val type = it.tag as? Int ?: 0
            type == ratioType
        }?.let {
            it.rootView?.setBackgroundColor(
                    ResourcesCompat.getColor(resources,
                            R.color.video_edit_bottom_selected_background_color, null))
            lastSelectedRatioHolder = it
        }
    }

    private fun addSecondItem(bmp: Bitmap, data: Any, onClickListener: OnClickListener,
                              w: Int, m: Int) {
        val iv = ImageView(this)
        iv.scaleType = ImageView.ScaleType.CENTER_INSIDE
        iv.setImageBitmap(bmp)
        // The tag is the data the click listener reads back.
        iv.tag = data
        iv.setOnClickListener(onClickListener)
        // Fixed width, full row height, with equal top and bottom margins m.
        val lp = LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.MATCH_PARENT)
        lp.topMargin = m
        lp.bottomMargin = m
        bottomFunSecondLayout.addView(iv, lp)
    }

    companion object {

        /**
         * 开始编辑界面
         *
         * @param context     上下文，Activity、Service等
         * @param dataKey     存储数据的key
         * @param funType     功能类型
         */
        fun start(context: Context, dataKey: String, funType: Int) {
            val intent = Intent(context, VideoEditorActivity::class.java)
            // These extra keys must match the keys read when the activity starts.
            intent.putExtra("pick_data_temp_storage_key", dataKey)
            intent.putExtra("fun_type", funType)
            context.startActivity(intent)
        }
    }
}
