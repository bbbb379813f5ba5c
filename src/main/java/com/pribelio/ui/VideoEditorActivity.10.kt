package com.pribelio.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.android.absbase.AppContext
import com.android.absbase.utils.DensityUtils
import com.android.absbase.utils.ResourceUtils
import com.android.absbase.utils.ToastUtils
import com.pribelio.R
import com.pribelio.app.Base2Activity
import com.pribelio.function.common.callback.Callback
import com.pribelio.function.font.FontDownloader
import com.pribelio.function.editor.EditorCallback
import com.pribelio.function.editor.EditorListener
import com.pribelio.function.editor.EffectSelectListener
import com.pribelio.function.editor.action.ActionCallback
import com.pribelio.function.editor.action.ActionHistory
import com.pribelio.function.editor.action.ActionType
import com.pribelio.function.editor.action.MultiListAction
import com.pribelio.function.editor.action.PayloadAction
import com.pribelio.function.editor.core.EditState
import com.pribelio.function.editor.core.OpacityEditorBean
import com.pribelio.function.online.OnlineConfigManager
import com.pribelio.function.online.OnlineItem
import com.pribelio.function.online.download.DownloadListener
import com.pribelio.ui.dialog.SaveDialog
import com.pribelio.ui.widget.ColorView
import com.pribelio.ui.widget.EffectEditLayout
import com.pribelio.ui.widget.FontView
import com.pribelio.ui.widget.gesture.CustomGestureFrameLayout

class VideoEditorActivity : Base2Activity(), View.OnClickListener, Callback, EditorListener,
					EditorCallback, ActionCallback, ActionHistory.Action, ActionHistory.ActionListener, EffectSelectListener,
					OnlineConfigManager.OnlineDataListener, SaveDialog.Listener, EffectEditLayout.Listener, CustomGestureFrameLayout.Listener {
	companion object Launcher {
		/**
		 * The data key and function type travel as intent extras under these two keys.
		 */
		fun start(context: Context, dataKey: String, funType: Int) {
			val starter = Intent(context, VideoEditorActivity::class.java)
			starter.putExtra("pick_data_temp_storage_key", dataKey)
			starter.putExtra("fun_type", funType)
			context.startActivity(starter)
		}
	}

	private var editPanel: ItemViewHolder? = null
	private var bottomContainer3: ViewGroup? = null

	private lateinit var mCustomGestureFrameLayout: CustomGestureFrameLayout
	private var currentEditorBean: EditState? = null
	private var currentItemBean: OnlineItem? = null
	private var colorView: ColorView? = null
	private var positionView: ItemViewHolder? = null
	private var fontPreview: FontView? = null
	private var cropItems: ArrayList<ItemViewHolder> = ArrayList()

	private fun showFontPanel(show: Boolean) {
		if (show) {
			val listener = View.OnClickListener { v ->
				val id = v.id
				// The back tab restores the edit menu
				if (volumePanel != null && id == volumePanel!!.rootId) {
					setFontEditMenu(true)
				} else if (v is FontView) {
					val fontBean = v.getFontBean() as OnlineItem
					if (fontBean.isSystemFont()) {
						applyFont(v, v.getFontBean()?.fontName ?: "")
					} else if (FontDownloader.isLocal(fontBean)) {
						applyFont(v, FontDownloader.fontPath(fontBean), true)
					} else {
						if (fontBean.isDownloadable()) {
							if (FontDownloader.isReady(fontBean)) {
								applyFont(v, FontDownloader.fontPath(fontBean), true)
							} else {
								ToastUtils.show(getString(R.string.download_error_tips))
							}
						} else {
							val itemHolder = v.getTag() as ItemViewHolder
							val onlineItem = itemHolder.tag as OnlineItem
							val listener1 = object : DownloadListener {
								override fun onStart() {
									itemHolder.circleProgressBar?.setMaxProgress(100)
									itemHolder.circleProgressBar?.setProgress(0)
								}

								override fun onSuccess() {
									itemHolder.circleProgressBarContainer?.setVisibility(View.GONE)
									itemHolder.maskView?.setVisibility(View.GONE)
									itemHolder.downloadView?.setVisibility(View.GONE)
									itemHolder.crownView?.setVisibility(View.VISIBLE)

									if (FontDownloader.isReady(fontBean)) {
										applyFont(v, FontDownloader.fontPath(fontBean), true)
									} else {
										ToastUtils.show(getString(R.string.download_error_tips))
									}
								}

								override fun onProgress(progress: Int) {
									itemHolder.progressText?.setText(progress.toString())
									itemHolder.circleProgressBar?.setProgress(progress)
								}

								override fun onError() {
									ToastUtils.show(getString(R.string.download_error_tips))

									itemHolder.circleProgressBarContainer?.setVisibility(View.GONE)
									itemHolder.maskView?.setVisibility(View.GONE)
									itemHolder.downloadView?.setVisibility(View.VISIBLE)
									// After a failed download the crown comes back only for VIP
									// items.
									if (onlineItem.isVip()) {
										itemHolder.crownView?.setVisibility(View.VISIBLE)
									} else {
										itemHolder.crownView?.setVisibility(View.GONE)
									}
								}
							}
							// During a download the progress ring and mask show and the download
							// and crown icons are hidden. onSuccess and onError reverse this.
							itemHolder.circleProgressBarContainer?.setVisibility(View.VISIBLE)
							itemHolder.maskView?.setVisibility(View.VISIBLE)
							itemHolder.crownView?.setVisibility(View.GONE)
							itemHolder.downloadView?.setVisibility(View.GONE)
							FontDownloader.download(fontBean, listener1)
						}
					}
				}
			}

			val itemViewList = ArrayList<ItemViewHolder>()
			val fontBeans = FontDownloader.fontList()
			val editorBean = mCustomGestureFrameLayout.getCurrentEditorBean() as? OpacityEditorBean

			val size = fontBeans.size
			for (i in 0 until size) {
				val fontBean = fontBeans[i]
				val itemHolder = ItemViewHolder.createFromLayout(this, R.layout.edit_bottom_item_view, null, null, null)
				itemHolder.textView?.setVisibility(View.GONE)
				itemHolder.imageView?.setVisibility(View.GONE)
				itemHolder.fontView?.setVisibility(View.VISIBLE)
				itemHolder.fontView?.setBackgroundColors(R.color.video_edit_bottom_text_font_background_normal, R.color.video_edit_bottom_text_font_background_select)
				itemHolder.tag = fontBean
				itemHolder.fontView?.setTag(itemHolder)
				itemHolder.fontView?.setOnClickListener(listener)
				// Without a current text bean the first font is selected
				var selected = false
				// With a bean, system fonts match by name and downloadable fonts by stored path.
				// Other fonts are never preselected.
				if (editorBean != null) {
					if (fontBean.isSystemFont()) {
						selected = TextUtils.equals(editorBean.fontName, fontBean.fontName)
					} else if (fontBean.isDownloadable()) {
						selected = TextUtils.equals(editorBean.fontKey, FontDownloader.fontPath(fontBean))
					}
				} else {
					selected = i == 0
				}
				if (selected) {
					fontPreview = itemHolder.fontView
					itemHolder.fontView?.bind(fontBean, true)
				} else {
					itemHolder.fontView?.bind(fontBean, false)
				}
				// Fonts that are neither built in nor downloadable show a download icon, plus a
				// crown when VIP.
				if (!fontBean.isSystemFont() && !fontBean.isDownloadable()) {
					itemHolder.downloadView?.setVisibility(View.VISIBLE)
					if (fontBean.isVip()) {
						itemHolder.crownView?.setVisibility(View.VISIBLE)
					} else {
						itemHolder.crownView?.setVisibility(View.GONE)
					}
				} else {
					itemHolder.downloadView?.setVisibility(View.GONE)
				}
				itemViewList.add(itemHolder)
			}
			setupBackTab(show, listener)
			layoutBottomSecondItems(itemViewList, Gravity.START)
		} else {
			setFontEditMenu(true)
			// Hiding restores the edit menu and drops the preview, so the next applyFont does not
			// uncheck a view from this panel.
			fontPreview = null
		}
	}

	private fun applyFont(fontView: FontView, font: String, isLocal: Boolean = false) {
		// Unchecks the previous preview before checking this one, so at most one font view shows
		// as selected.
		fontPreview?.setSel(false)
		fontView.setSel(true)
		fontPreview = fontView

		val editorBean = mCustomGestureFrameLayout.getCurrentEditorBean()
		if (editorBean is OpacityEditorBean) {
			val oldValue = editorBean.fontKey
			val oldFontName = editorBean.fontName
			// Only one new value is non-null. A local font records its path as the key, and a
			// system font records its name. The bean itself gets an empty string for the cleared
			// field.
			val newValue = if (isLocal) font else null
			val newFontName = if (isLocal) null else font
			if (isLocal) {
				editorBean.setFontKey(font)
				editorBean.setFontName("")
			} else {
				editorBean.setFontName(font)
				editorBean.setFontKey("")
			}
			// The selected flag mirrors whether the chosen font is VIP. A missing font bean counts
			// as not VIP.
			editorBean.setSelected(fontView.getFontBean()?.isVip() ?: false)
			// Inputs and outputs are two-element lists with the font key first and the font name
			// second. Both lists must keep that same order.
			val action = MultiListAction(editorBean.copy())
			action.type = ActionType.TYPE_FONT_CHANGE
			val newItem = ArrayList<Any?>()
			newItem.add(newValue)
			newItem.add(newFontName)
			action.outputs = newItem
			val oldItem = ArrayList<Any?>()
			oldItem.add(oldValue)
			oldItem.add(oldFontName)
			action.inputs = oldItem
			onAction(action)
			mCustomGestureFrameLayout.setCurrentEditorBean(editorBean)
		}
	}

	private fun buildColorPalette(listener: View.OnClickListener, backListener: View.OnClickListener?,
														selectedColor: Int?): ColorView? {
		// The back tab goes to backListener and every other view to listener. A null backListener
		// makes the back tab do nothing.
		val listenerWithBack = View.OnClickListener { v ->
			val id = v.id
			if (volumePanel != null && id == volumePanel!!.rootId) {
				backListener?.onClick(v)
			} else {
				listener.onClick(v)
			}
		}

		var currentSelectedView: ColorView?  = null
		val size = ResourceUtils.getDimension(R.dimen.video_edit_bottom_text_color_width).toInt()
		val margin = ResourceUtils.getDimension(R.dimen.video_edit_bottom_text_color_margin).toInt()

		// Swatch sizes are halves of dp values. At density 2 the 30dp border is 60px, so width and
		// height are 30px, and 15dp (30px) gives a padding of 15px. Integer division drops an odd
		// pixel.
		val border = DensityUtils.dp2px(30f)
		val width = border / 2
		val height = border / 2
		val radius = DensityUtils.dp2px(2f)
		val padding = DensityUtils.dp2px(15f) / 2

		val itemList = ArrayList<ColorView>()
		val colors = AppContext.getInstance().getResources().getIntArray(R.array.colors)

		// White is selected when no color is given
		val color = selectedColor ?: 0xFFFFFFFF.toInt()

		for (i in colors) {
			val colorView = ColorView(this)
			itemList.add(colorView)
			colorView.setVisibility(View.VISIBLE)
			colorView.setSizes(width, height, radius, padding)
			// Transparent (0) and opaque black get a second color of #1b1b1b. Every other swatch
			// is set from its own value only.
			if (i == 0 || i == 0xFF000000.toInt()) {
				colorView.setColor(i, Color.parseColor("#1b1b1b"))
			} else {
				colorView.setColor(i)
			}
			colorView.setOnClickListener(listenerWithBack)
			val params = LinearLayout.LayoutParams(size, size)
			params.setMarginStart(margin)
			params.setMarginEnd(margin)
			colorView.setLayoutParams(params)
			// If the selected color is not in the array, every swatch stays unchecked and null is
			// returned. With duplicate entries each match is checked, and the last one becomes
			// this.colorView and the return value.
			if (color == i) {
				this.colorView = colorView
				colorView.setChecked(true)
				currentSelectedView = colorView
			} else {
				colorView.setChecked(false)
			}
		}
		setupBackTab(true, listenerWithBack)
		layoutBottomViews(itemList, Gravity.LEFT, size)
		return currentSelectedView
	}

	private fun showColorPanel(show: Boolean) {
		if (show) {
			val listener = View.OnClickListener { v ->
				val id = v.id
				if (volumePanel != null && id == volumePanel!!.rootId) {
					setFontEditMenu(true)
				} else if (v is ColorView) {
					colorView?.setChecked(false)
					v.setChecked(true)
					colorView = v
					val color = v.getColor()

					val editorBean = mCustomGestureFrameLayout.getCurrentEditorBean()
					if (editorBean is OpacityEditorBean) {
						val oldValue = editorBean.color
						editorBean.setColor(color)
						// The secondary color always follows the primary one. The old color goes
						// in payloadA and the new one in payloadB.
						editorBean.setSecondaryColor(color)
						val action = PayloadAction(editorBean)
						action.type = ActionType.TYPE_COLOR
						action.payloadB = color
						action.payloadA = oldValue
						onAction(action)
						mCustomGestureFrameLayout.setCurrentEditorBean(editorBean)
					}
				}
			}
			// The initial check comes from currentEditorBean, while clicks edit the bean held by
			// the gesture layout.
			val editorBean = currentEditorBean
			var selectedColor: Int? = null
			if (editorBean is OpacityEditorBean) {
				selectedColor = editorBean.color
			}
			colorView = buildColorPalette(listener, listener, selectedColor)
		} else {
			setFontEditMenu(true)
			// Dropping the reference keeps a later palette from unchecking a swatch of this one.
			colorView = null
		}
	}
}
