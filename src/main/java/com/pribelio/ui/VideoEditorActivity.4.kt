package com.pribelio.ui

import android.content.Context
import android.content.Intent
import android.support.v4.content.res.ResourcesCompat
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.android.absbase.utils.StoreUtils
import com.pribelio.R
import com.pribelio.app.Base2Activity
import com.pribelio.function.editor.VideoEditorManager
import com.pribelio.function.editor.action.ActionHistory
import com.pribelio.function.online.OnlineConfigManager
import com.pribelio.function.online.OnlineItem
import com.pribelio.plugins.theme.IThemePlugin
import com.pribelio.ui.dialog.AlertDialogs
import com.pribelio.ui.dialog.SaveDialog
import com.pribelio.ui.widget.EffectEditLayout
import com.pribelio.ui.widget.gesture.CustomGestureFrameLayout

/**
 * Start to edit video.
 */
class VideoEditorActivity : Base2Activity(), View.OnClickListener,
        com.pribelio.function.service.ServiceManager.ServiceListener, com.pribelio.function.editor.EditorStateListener,
        com.pribelio.function.editor.EditorCallback, com.pribelio.function.editor.action.ActionReceiver,
        ActionHistory.Action, ActionHistory.ActionListener, com.pribelio.function.editor.EditorHost,
        OnlineConfigManager.OnlineDataListener, SaveDialog.SaveListener,
        EffectEditLayout.EffectEditListener, CustomGestureFrameLayout.GestureListener {

    private var highlightedItem: ItemViewHolder? = null
    private var allItems = ArrayList<ItemViewHolder>()
    private var bottomItems3: ArrayList<ItemViewHolder> = ArrayList()
    private var editPanel: ItemViewHolder? = null

    private var bottomBarSecondContainer: RelativeLayout? = null

    private lateinit var mVideoEditorManager: VideoEditorManager

    companion object {

        fun start(context: Context, dataKey: String, funType: Int) {
            val intent = Intent(context, VideoEditorActivity::class.java)
            // These extra keys are how the activity receives the data key and function type.
            intent.putExtra("pick_data_temp_storage_key", dataKey)
            intent.putExtra("fun_type", funType)
            context.startActivity(intent)
        }
    }

    private fun showUnsupportedDialog() {
        val okListener = {
            StoreUtils.openStorePage(packageName)
        }
        AlertDialogs.show(this,
                R.string.video_edit_dialog_exit_editor_tips,
                R.string.video_edit_dialog_theme_not_support_desc,
                R.string.video_edit_dialog_theme_not_support_cancel,
                R.string.video_edit_dialog_theme_not_support_upgrade,
                okListener)
    }

    // Frames the item matching the given selection; falls back to the first item when none is framed.
    private fun applyThemeSelection(onlineItem: OnlineItem? = null, plugin: IThemePlugin? = null, keepCurrent: Boolean = false) {
        // With keepCurrent, frames and edit layouts are left as they are; only the fallback below
        // can change them.
        if (!keepCurrent) {
            for ((index, item) in allItems.withIndex()) {
                val itemOnline = item.tag as? OnlineItem
                val itemPlugin = item.tag as? IThemePlugin
                // An item matches only when both its OnlineItem tag and its IThemePlugin tag equal
                // the arguments and it is disabled; with both arguments null, only disabled items
                // tagged with neither type match.
                if (itemOnline == onlineItem && itemPlugin == plugin && !item.isEnabled) {
                    item.setRootBackgroundResource(R.drawable.video_edit_rectangle_frame)
                    // The first item never shows its edit layout
                    if (index == 0) {
                        (item.rootView?.findViewById<View>(R.id.edit_layout) as? ViewGroup)
                                ?.visibility = View.GONE
                    } else {
                        (item.rootView?.findViewById<View>(R.id.edit_layout) as? ViewGroup)
                                ?.visibility = View.VISIBLE
                    }
                    // If several items match, the last one in allItems becomes editPanel.
                    editPanel = item
                } else {
                    item.setRootBackgroundResource(null)
                    (item.rootView?.findViewById<View>(R.id.edit_layout) as? ViewGroup)
                            ?.visibility = View.GONE
                }
            }
        }
        // Runs when no item has become editPanel, either here or earlier; it then frames only the
        // first item and hides every edit layout.
        if (editPanel == null) {
            for ((index, item) in allItems.withIndex()) {
                (item.rootView?.findViewById<View>(R.id.edit_layout) as? ViewGroup)
                        ?.visibility = View.GONE
                if (index == 0) {
                    item.setRootBackgroundResource(R.drawable.video_edit_rectangle_frame)
                    editPanel = item
                } else {
                    item.setRootBackgroundResource(null)
                }
            }
        }
    }

    private fun highlightStyleItem(styleType: String?) {
        val resolvedType = styleType ?: mVideoEditorManager.editData().currentStyle()?.styleType
        // The style comes from the argument, then from the editor's current style, then defaults
        // to "0".
        val selectedType = resolvedType ?: "0"
        // The old highlight is cleared first, so at most one item shows the selected colour.
        highlightedItem?.rootView?.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.black, null))
        val selected = bottomItems3.firstOrNull { (it.tag as? CutTo)?.cutType == selectedType }
        // If no item has that cut type, nothing is highlighted, but highlightedItem still refers
        // to the old item.
        if (selected != null) {
            selected.rootView?.setBackgroundColor(ResourcesCompat.getColor(resources,
                    R.color.video_edit_bottom_selected_background_color, null))
            highlightedItem = selected
        }
    }

}
