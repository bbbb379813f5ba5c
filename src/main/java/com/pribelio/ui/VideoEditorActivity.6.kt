package com.pribelio.ui

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.android.absbase.utils.ResUtils
import com.android.absbase.utils.ToastUtils
import com.pribelio.R
import com.pribelio.app.Base2Activity
import com.pribelio.function.editor.EditorCallback
import com.pribelio.function.editor.EditorListener
import com.pribelio.function.editor.EditorStateListener
import com.pribelio.function.editor.VideoEditorManager
import com.pribelio.function.editor.action.ActionCallback
import com.pribelio.function.editor.action.handler.ActionHandlerCallback
import com.pribelio.function.editor.action.handler.ActionHandlerListener
import com.pribelio.function.online.Downloader.DownloadListener
import com.pribelio.function.online.OnlineDataManager
import com.pribelio.function.online.OnlineItem
import com.pribelio.function.overlay.OverlayManager
import com.pribelio.function.task.callback.TaskCallback
import com.pribelio.plugins.theme.IThemePlugin
import com.pribelio.ui.view.ViewController
import com.pribelio.ui.widget.EffectEditLayout
import com.pribelio.ui.widget.gesture.CustomGestureFrameLayout
import com.pribelio.utils.AppCleaner
import java.util.ArrayList

class VideoEditorActivity : Base2Activity(), View.OnClickListener,
        TaskCallback,
        ActionCallback,
        ActionHandlerCallback,
        ActionHandlerListener,
        EditorStateListener,
        OnlineDataManager.Listener,
        EditorCallback,
        EditorListener,
        ViewController.Callback,
        EffectEditLayout.Listener,
        CustomGestureFrameLayout.GestureListener {

    companion object {
        /**
         * The data key and function type travel as Intent extras under these two keys.
         */
        fun start(context: Context, dataKey: String, funType: Int) {
            val starter = Intent(context, VideoEditorActivity::class.java)
            starter.putExtra("pick_data_temp_storage_key", dataKey)
             starter.putExtra("fun_type", funType)
            context.startActivity(starter)
        }

    }
    private lateinit var mVideoEditorManager: VideoEditorManager
    private var effectEditLayout: EffectEditLayout? = null
    private var bottomFunLayout: LinearLayout? = null
    private var bottomFunScrollLayout: ViewGroup? = null
    /**
     * After a rebuild the order is: original item at 0, then one per theme plugin, then one per
     * online item or three placeholders. Example: 2 plugins and 4 online items give 7 entries.
     */
    private var allItems: ArrayList<BottomTabHolder> = ArrayList()

    private var funIndex = 0
    private var loading = false

  
    private fun showEditTabs(show: Boolean) {
        if (show) {
            val onClickListener = View.OnClickListener {
                // The tag must be a BottomTabHolder; the unchecked cast throws for any other or
                // null tag.
                when (it.tag as BottomTabHolder) {
                   volumePanel-> {
                        switchEditMode(false)
                    }
                   clipPanel-> {
                        applyClipEdit(true, mVideoEditorManager.getThemeConfig().music, true)

                    }
                    frameOverlay -> {
                        showBottomFun(true,3)
                    }
                    shapePanel    -> showBottomFun(true,2)
                    rotatePanel -> showBottomFun(true,1)
                }
            }
            showBottomThemes(false)
            // An empty list clears the second row while the edit tabs are shown.
            layoutBottomSecondItems(ArrayList<BottomTabHolder>(), Gravity.START)

            setupBackTab(show, onClickListener)
            val themePlugin = mVideoEditorManager.getThemeConfig()
            with(themePlugin){
                // Each edit tab is enabled only when the theme config has the matching value set.
                configureRightTabItemFour(show, R.string.video_edit_bottom_theme_item_intro, R.drawable.icon_edit_intro, head!=null, onClickListener)
                configureRightTabItemThree(show, R.string.video_edit_bottom_theme_item_cut_to, R.drawable.icon_edit_transfer, transitionStyle!=null, onClickListener)
                configureRightTabItemTwo(show, R.string.video_edit_bottom_theme_item_outro, R.drawable.icon_edit_outro, tail!=null, onClickListener)
                setupRightTab1(show, R.string.video_edit_bottom_theme_item_music, R.drawable.icon_edit_music, transitionStyle!=null, onClickListener)
             }

        } else {
            setupLeftTab2(false)
            setupRightTab1(false)
            configureRightTabItemTwo(false)
            configureRightTabItemThree(false)
            showBottomThemes(true)
        }
    }
    private fun showBottomThemes(show: Boolean) {

        if (show) {
            val pluginInfo: List<IThemePlugin> = OverlayManager.getThemePlugins()

            val onlineInfo: ArrayList<OnlineItem> = OverlayManager.getOnlineItems()

            var changed = false
            val enableItems: List<BottomTabHolder> = allItems.filter { it.isEnabled }
            // Rebuild when the item count no longer matches, or when placeholders are still shown although online items arrived
            if (onlineInfo.size + pluginInfo.size + 1 != allItems.size
                    || (enableItems.isNotEmpty() && onlineInfo.isNotEmpty())) {
                changed = true
            }


            if (changed) {
                allItems!!.clear()

                val onClickListener = View.OnClickListener { (it.tag as? BottomTabHolder)?.apply {
                            val itemInfo = tag as? OnlineItem
                            val itemPlugin = tag as? IThemePlugin
                            // On the edit panel, edit mode opens only when the holder carries a
                            // plugin or online item.
                            if (editPanel == this) {
                                if (itemInfo != null || itemPlugin != null) {
                                    switchEditMode(true)
                                }
                                return@OnClickListener
                            }
                            // Plugin themes are applied at once and are never downloaded.
                            if (itemPlugin != null) {
                                applyThemeSelection(null, itemPlugin)
                                applyTheme(null, itemPlugin)
                                return@OnClickListener
                            }
                            // Only online items not yet downloaded start a download; downloaded
                            // ones fall through to be applied directly.
                            if(  itemInfo != null && !OverlayManager.isDownloaded(itemInfo)){
                                val listener = object : DownloadListener {

                                    override fun onStart() {
                                        // onProgress values are drawn against this maximum of 100
                                        // and also shown as text.
                                        circleProgressBar?.setMaxProgress(100)
                                        circleProgressBar?.progress = (0)
                                    }

                                    override fun onComplete() {
                                        // The download is checked again here; if the check fails,
                                        // the progress views stay as they are.
                                        if (OverlayManager.isDownloaded(itemInfo)) {

                                            circleProgressBarContainer?.visibility = View.GONE
                                            downloadView?.visibility = View.GONE
                                            maskView?.visibility = View.GONE
                                            // Move the downloaded theme right behind the original item
                                            allItems.remove(this@apply)
                                            // Index 1 is right after the original item, which a
                                            // rebuild always puts at index 0.
                                            allItems.add(1, this@apply)

                                            funIndex++
                                            if (loading) {
                                                // Relayout only while the theme bar is shown;
                                                // otherwise the next showBottomThemes(true) lays out
                                                // the reordered list.
                                                layoutBottomSecondItems(allItems, Gravity.START)
                                            }
                                            ToastUtils.show(itemInfo.name + " " + getString(R.string.download_finish_tips))

                                            // A finished download is selected and applied without
                                            // a second tap.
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
                                        // The crown is shown again only for paid items.
                                        if (itemInfo.needBuy) crownView?.visibility = View.VISIBLE
                                        circleProgressBarContainer?.visibility = View.GONE
                                        maskView?.visibility = View.GONE
                                    }
                                }
                                // The progress ring and mask show and the download icon hides
                                // before the download starts; onError reverses this.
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
                // Dimensions are cut to whole pixels by toInt().
                val layoutParamsW = ResUtils.getDimension(R.dimen.video_edit_bottom_theme_item_width).toInt()
                val layoutParamsH = ResUtils.getDimension(R.dimen.video_edit_bottom_theme_item_height).toInt()
                val padding = ResUtils.getDimension(R.dimen.video_edit_bottom_theme_item_margin).toInt()
                // All items share the one click listener; the holder is returned from inside
                // apply.
                fun createItem(): BottomTabHolder {
                    BottomTabHolder.Factory.createFromLayout(this, R.layout.edit_bottom_item_theme_view,
                     null,null,onClickListener).apply {
                        tag = null
                        textView?.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                        rootView?.layoutParams = LinearLayout.LayoutParams(layoutParamsW, layoutParamsH).apply {
                            gravity = Gravity.CENTER
                            leftMargin = padding
                            rightMargin = padding
                        }

                        return this
                    }
                }
                // Counting restarts at 1 for the original item; each plugin and each new online
                // item adds one.
                funIndex = 1
                //OriginalItem
                createItem().apply {
                    this.textView?.visibility = View.VISIBLE
                    this.setImageResource(R.drawable.icon_edit_size_original)
                    this.setScaleType(ImageView.ScaleType.CENTER_INSIDE)
                    this.setImageBackgroundResource(R.drawable.shape_main_theme_select_none)
                    rootView?.findViewById<ViewGroup>(R.id.edit_layout)?.visibility = View.GONE
                    // A null tag marks the original item; clicking it reaches the final branch and
                    // applies a null theme.
                    this.tag = null
                    allItems.add(this)
                }
                //ThemePlugin
                for (plugin in pluginInfo) {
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

                    // Three placeholders plus the original gives pluginInfo.size + 4 items, never
                    // the expected pluginInfo.size + 1, so each later showBottomThemes(true)
                    // rebuilds until online items replace them.
                    for (i in 0..2) {
                        createItem().apply {
                            // mutate() stops the colour filter from spreading to other users of
                            // the same drawable resource.
                            val img = drawable.mutate()
                            img.setColorFilter(color, PorterDuff.Mode.SRC_IN)

                            this.setImageDrawable(img)
                            this.setScaleType(ImageView.ScaleType.CENTER_INSIDE)
                            this.setImageBackgroundColor(color)
                            this.tag = null
                            // Placeholders are marked enabled so the rebuild check above fires
                            // once online items arrive.
                            isEnabled=true
                            // Placeholders get no click listener, so tapping them does nothing.
                            setOnClickListener(null)
                            this.setNewFlagView(null)
                            rootView?.findViewById<ViewGroup>(R.id.edit_layout)?.visibility = View.GONE
                            allItems.add(this)
                        }
                    }

                } else {

                    for (ltd in onlineInfo) {
                        createItem().apply {
                            this.tag = ltd
                            if (ltd.isNew) {
                                funIndex++
                            }
                            AppCleaner.loadImage(ltd.iconUrl, R.drawable.icon_album_default, this.imageView)
                            if (OverlayManager.isDownloaded(ltd)) {
                                downloadView?.visibility = View.GONE
                                maskView?.visibility = View.GONE
                            } else {
                                downloadView?.visibility = View.VISIBLE
                                maskView?.visibility = View.VISIBLE
                            }
                            if (ltd.needBuy) crownView?.visibility = View.VISIBLE
                            else crownView?.visibility = View.GONE

                            allItems.add(this)
                        }
                    }
                }


            }
            // Runs on every show, whether or not the list was rebuilt.
            applyThemeSelection(null, null, true)
 setupBackTab(show)

            layoutBottomSecondItems(allItems, Gravity.START)
        } else {

            initBottomItems()
        }

        // Remembers whether the theme bar is showing, which decides whether a finished download
        // relays out the list.
        loading = show
    }

}
