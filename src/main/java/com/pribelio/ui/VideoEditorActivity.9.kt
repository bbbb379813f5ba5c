package com.pribelio.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.android.absbase.ui.widget.drawable.TextDrawable
import com.android.absbase.utils.ResourceUtils
import com.pribelio.R
import com.pribelio.app.Base2Activity
import com.pribelio.function.Ratio
import com.pribelio.function.editor.EditorCallback
import com.pribelio.function.editor.EditorHost
import com.pribelio.function.editor.EditorListener
import com.pribelio.function.editor.action.ActionPerformer
import com.pribelio.function.editor.action.ActionType
import com.pribelio.function.editor.action.ValueChangeAction
import com.pribelio.function.editor.action.history.HistoryListener
import com.pribelio.function.editor.action.history.HistoryStateListener
import com.pribelio.function.editor.bean.TextEditorBean
import com.pribelio.function.online.download.DownloadListener
import com.pribelio.function.player.core.PlayerCallback
import com.pribelio.ui.panel.list.ItemClickListener
import com.pribelio.ui.widget.EffectEditLayout
import com.pribelio.ui.widget.LoadingView
import com.pribelio.ui.widget.SavingVideoView
import com.pribelio.ui.widget.gesture.CustomGestureFrameLayout
import java.util.ArrayList

class VideoEditorActivity : Base2Activity(), View.OnClickListener,
        PlayerCallback, EditorCallback, EditorHost,
        ActionPerformer, HistoryListener, HistoryStateListener,
        EditorListener, DownloadListener, ItemClickListener,
        EffectEditLayout.OnEffectEditListener, CustomGestureFrameLayout.OnGestureListener {

    companion object Launcher {

        fun start(context: Context, dataKey: String, funType: Int) {
            val intent = Intent(context, VideoEditorActivity::class.java)
            // Only a key is passed; the picked data itself is held elsewhere under this key.
            intent.putExtra("pick_data_temp_storage_key", dataKey)
            intent.putExtra("fun_type", funType)
            context.startActivity(intent)
        }

    }

    private var fontColorItem: BottomTabHolder? = null

    private var fontDeleteItem: BottomTabHolder? = null

    private var rightTab: BottomTabHolder? = null

    private var backTab: BottomTabHolder? = null

    /**
     * Whether the ratio list is shown in the second bottom layout.
     */
    private var ratioMenuShown = false

    private var highlightedItem: BottomTabHolder? = null

    private var secondRightTab: BottomTabHolder? = null

    private var middleTab: BottomTabHolder? = null

    private var titleTab: BottomTabHolder? = null

    private var fontOpacityItem: BottomTabHolder? = null

    private var selectedSizeTab: BottomTabHolder? = null

    private var fontEditItem: BottomTabHolder? = null

    /**
     * Whether the frame / crop menu is shown.
     */
    private var frameMenuShown = false

    private var bottomBar: ViewGroup? = null

    private var savingView: SavingVideoView? = null

    private var leftTab: BottomTabHolder? = null

    private var fontBackgroundItem: BottomTabHolder? = null

    private var fontAlignItem: BottomTabHolder? = null

    private var bottomFunLayout: LinearLayout? = null

    private lateinit var mCustomGestureFrameLayout: CustomGestureFrameLayout

    /**
     * Whether the font edit menu is shown.
     */
    private var fontEditMenuShown = false

    private var secondLeftTab: BottomTabHolder? = null

    private lateinit var mBottomFunSecondLayout: LinearLayout

    private var loadingView: LoadingView? = null

    private var fontStyleItem: BottomTabHolder? = null

    private var selectedTab: BottomTabHolder? = null

    /**
     * Read once when the activity is constructed and used to tint the highlighted item.
     */
    private val mainColor: Int = ResourceUtils.getColor(R.color.main_color_tone)

    private var bottomItems = ArrayList<BottomTabHolder>()

    private var bottomSecondItems = ArrayList<BottomTabHolder>()

    private var allItems = ArrayList<BottomTabHolder>()

    private var bottomThirdItems = ArrayList<BottomTabHolder>()

    private var ratioHolders = ArrayList<BottomTabHolder>()

    private var sizeTabItems = ArrayList<BottomTabHolder>()

    private var fontEditItems = ArrayList<BottomTabHolder>()

    /**
     * Shown as the opacity item's label, so the menu reads 0 until it is changed.
     */
    private var fontOpacityValue = 0

    /**
     * Tints the icon of the given item with the main color; without an item the
     * current selection of the frame menu is refreshed.
     */
    private fun highlightItem(holder: BottomTabHolder? = null) {
        if (holder != null) {
            // Only one item is tinted at a time; picking the tinted item again does nothing.
            if (holder != highlightedItem) {
                highlightedItem?.imageView?.clearColorFilter()
                holder.imageView?.setColorFilter(mainColor)
                highlightedItem = holder
            }
        } else if (frameMenuShown) {
            updateRatioSelection()
        }
    }

    private fun setFrameMenu(show: Boolean) {
        // Cleared on every call so showing the menu again does not add the frame and crop items
        // twice.
        sizeTabItems.clear()
        if (show) {
            val listener = object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Every view wired to this listener must carry its BottomTabHolder as tag, or
                    // the cast throws.
                    val holder = v.tag as BottomTabHolder
                    if (holder == backTab) {
                        setFrameMenu(false)
                    } else if (holder == leftTab) {
                        mCustomGestureFrameLayout.applyRatio(0)
                        updateSizeTabs()
                    } else if (holder == secondLeftTab) {
                        mCustomGestureFrameLayout.applyRatio(1)
                        updateSizeTabs()
                    }
                }
            }
            val frameItem = setupLeftTab(show, R.string.video_edit_bottom_item_frame,
                    R.drawable.icon_edit_size_format, listener = listener)
            val cropItem = setupSecondLeftTab(show, R.string.video_edit_bottom_item_crop,
                    R.drawable.icon_edit_size_crop, listener = listener)
            // These tags equal the ratio types passed to applyRatio by the listener above: 0 for
            // frame, 1 for crop.
            frameItem.tag = 0
            cropItem.tag = 1
            sizeTabItems.add(frameItem)
            sizeTabItems.add(cropItem)
            setupBackTab(show, listener)
            setRatioMenu(true)
            // frameMenuShown is still false here, so the selection is refreshed directly rather
            // than through highlightItem().
            if (selectedSizeTab == null) {
                updateRatioSelection()
            }
        } else {
            // The ratio list is hidden and the size tabs removed before initBottomItems() rebuilds
            // the main bar.
            setRatioMenu(false)
            setupLeftTab(false)
            setupSecondLeftTab(false)
            initBottomItems()
        }
        // Set only after the menu is fully built or torn down.
        frameMenuShown = show
    }

    private fun setRatioMenu(show: Boolean, listener: View.OnClickListener? = null) {
        // Showing or hiding twice is a no-op, so the second layout is not cleared and rebuilt.
        if (ratioMenuShown == show) return
        mBottomFunSecondLayout.removeAllViews()
        setBottomBarSecondVisible(show)
        if (show) {
            // The ratio holders are built once and reused each time the menu is shown again.
            if (ratioHolders.isEmpty()) {
                val ratioListener = object : View.OnClickListener {
                    override fun onClick(v: View) {
                        if (v.tag is BottomTabHolder) {
                            val holder = v.tag as BottomTabHolder
                            val ratio = holder.tag as Ratio
                            onRatioSelected(ratio)
                            // Keeps the current ratio type (frame or crop) and only swaps the
                            // ratio.
                            mCustomGestureFrameLayout.applyRatio(mCustomGestureFrameLayout.ratioType, ratio)
                            highlightItem(holder)
                        }
                    }
                }
                for (ratio in Ratio.list()) {
                    val item = BottomTabHolder.create(this, R.layout.edit_bottom_item_view, null,
                            ratio.iconRes, ratioListener)
                    item.setText(ratio.label)
                    // Marks the ratio already applied to the layout, only while the holders are
                    // first built.
                    if (Ratio.isSame(mCustomGestureFrameLayout.ratio, ratio)) {
                        highlightItem(item)
                    }
                    item.tag = ratio
                    ratioHolders.add(item)
                }
            }
            layoutBottomSecondItems(ratioHolders, Gravity.LEFT)
        }
        ratioMenuShown = show
    }

    /**
     * Shows the icon that matches the background type of the current text.
     */
    private fun updateFontTypeIcon() {
        val holder = fontBackgroundItem ?: return
        val bean = mCustomGestureFrameLayout.currentEditorBean as? TextEditorBean
        if (bean != null) {
            // A background type outside 0 to 2 leaves the current icon as it is.
            when (bean.backgroundType) {
                0 -> holder.setIconResource(R.drawable.icon_edit_font_fonttype_1)
                1 -> holder.setIconResource(R.drawable.icon_edit_font_fonttype_2)
                2 -> holder.setIconResource(R.drawable.icon_edit_font_fonttype_3)
            }
        } else {
            // With no text selected the icon falls back to the first background type.
            holder.setIconResource(R.drawable.icon_edit_font_fonttype_1)
        }
    }

    private fun setFontEditMenu(show: Boolean) {
        if (show) {
            if (fontEditItems.isEmpty()) {
                val listener = object : View.OnClickListener {
                    override fun onClick(v: View) {
                        val id = v.id
                        if (id == fontEditItem?.viewId) {
                            mCustomGestureFrameLayout.startTextEdit()
                        } else if (id == fontStyleItem?.viewId) {
                            showFontPanel(true)
                        } else if (id == fontColorItem?.viewId) {
                            showColorPanel(true)
                        } else if (id == fontBackgroundItem?.viewId) {
                            val bean = mCustomGestureFrameLayout.currentEditorBean as? TextEditorBean
                            if (bean != null) {
                                // The old value is read before the bean is changed so the recorded
                                // action keeps both sides of the change.
                                val value = bean.backgroundType
                                // cycles 0 -> 1 -> 2 -> 0
                                var newValue = 0
                                // Any value other than 0 or 1 falls back to 0, so 2 (or an
                                // unexpected value) becomes 0.
                                when (bean.backgroundType) {
                                    0 -> newValue = 1
                                    1 -> newValue = 2
                                }
                                // The bean is changed first, then the action is recorded, then the
                                // effect is redrawn from the bean.
                                bean.backgroundType = newValue
                                val action = ValueChangeAction(bean)
                                action.type = ActionType.TYPE_TEXT_BACKGROUND
                                action.oldValue = value
                                action.newValue = newValue
                                performAction(action)
                                mCustomGestureFrameLayout.refreshEffect(bean)
                            }
                            // Runs even without a text bean, which resets the icon to the first
                            // background type.
                            updateFontTypeIcon()
                        } else if (id == fontOpacityItem?.viewId) {
                            showOpacityPanel(true)
                        } else if (id == fontAlignItem?.viewId) {
                            val bean = mCustomGestureFrameLayout.currentEditorBean as? TextEditorBean
                            if (bean != null) {
                                val alignArray = bean.alignValues
                                // switches to the alignment after the current one
                                for (index in alignArray.indices) {
                                    if (bean.textAlign == alignArray[index]) {
                                        // Wraps to the first alignment after the last one, e.g.
                                        // with three values index 2 gives (2 + 1) % 3 = 0.
                                        val next = (index + 1) % alignArray.size
                                        val currentValue = bean.textAlign
                                        val value = alignArray[next]
                                        bean.textAlign = value
                                        val action = ValueChangeAction(bean)
                                        action.type = ActionType.TYPE_TEXT_ALIGN
                                        action.oldValue = currentValue
                                        action.newValue = value
                                        performAction(action)
                                        // alignIcons is read with the same index as alignValues,
                                        // so both arrays need the same order and at least as many
                                        // icons as values.
                                        fontAlignItem?.setIconResource(bean.alignIcons[next])
                                        break
                                    }
                                }
                                mCustomGestureFrameLayout.refreshEffect(bean)
                            }
                        } else if (id == fontDeleteItem?.viewId) {
                            val bean = mCustomGestureFrameLayout.currentEditorBean as? TextEditorBean
                            if (bean != null) {
                                // The menu is closed only from the callback, after the deletion
                                // has gone through.
                                deleteEffect(bean, Runnable {
                                    setFontEditMenu(false)
                                })
                            }
                        }
                    }
                }

                // The items are created once; the click listener tells them apart by view id, so
                // each needs a distinct id.
                fontEditItem = BottomTabHolder.create(this@VideoEditorActivity, R.layout.edit_bottom_item_view,
                        R.string.video_edit_bottom_item_font_edit, R.drawable.icon_edit_font_edit, listener)
                fontStyleItem = BottomTabHolder.create(this@VideoEditorActivity, R.layout.edit_bottom_item_view,
                        R.string.video_edit_bottom_item_font_font, R.drawable.icon_edit_font_fonts, listener)
                fontColorItem = BottomTabHolder.create(this@VideoEditorActivity, R.layout.edit_bottom_item_view,
                        R.string.video_edit_bottom_item_font_color, R.drawable.icon_edit_font_color, listener)
                fontOpacityItem = BottomTabHolder.create(this@VideoEditorActivity, R.layout.edit_bottom_item_view,
                        R.string.video_edit_bottom_item_font_opacity, null, listener)
                fontAlignItem = BottomTabHolder.create(this@VideoEditorActivity, R.layout.edit_bottom_item_view,
                        R.string.video_edit_bottom_item_font_align, R.drawable.icon_edit_font_left, listener)
                fontBackgroundItem = BottomTabHolder.create(this@VideoEditorActivity, R.layout.edit_bottom_item_view,
                        R.string.video_edit_bottom_item_font_background, R.drawable.icon_edit_font_fonttype_1, listener)
                fontDeleteItem = BottomTabHolder.create(this@VideoEditorActivity, R.layout.edit_bottom_item_view,
                        R.string.video_edit_bottom_item_del, R.drawable.icon_edit_del, listener)

                // The order added here is the left-to-right order in the bar.
                fontEditItems.add(fontEditItem!!)
                fontEditItems.add(fontStyleItem!!)
                fontEditItems.add(fontColorItem!!)
                fontEditItems.add(fontOpacityItem!!)
                fontEditItems.add(fontAlignItem!!)
                fontEditItems.add(fontBackgroundItem!!)
                fontEditItems.add(fontDeleteItem!!)
            }
            // the opacity item shows its current value as text instead of an icon
            val textDrawable = TextDrawable(this@VideoEditorActivity).also {
                // Rebuilt on every show so the label reflects fontOpacityValue at that moment.
                it.setText(fontOpacityValue.toString())
                it.setTextColor(ResourceUtils.getColor(R.color.video_edit_bottom_text_opacity_text_color, Color.WHITE))
                it.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            }
            fontOpacityItem?.setIconDrawable(textDrawable)
            updateFontTypeIcon()
            setupBackTab(show)
            layoutBottomViews(fontEditItems, Gravity.LEFT)
        } else {
            initBottomItems()
        }
        // Set after the bar has been rebuilt for either state.
        fontEditMenuShown = show
    }
}
