package com.pribelio.ui

import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.android.absbase.utils.DeviceUtils
import com.android.absbase.utils.ResourceUtils
import com.pribelio.R
import com.pribelio.app.Base2Activity
import com.pribelio.function.editor.core.TransitionBean
import com.pribelio.function.overlay.BuiltinTransitions
import com.pribelio.function.editor.VideoEditorManager
import com.pribelio.plugins.theme.IDynamicTextBean
import com.pribelio.ui.dialog.SaveDialog
import com.pribelio.ui.dialog.TextInputShade
import com.pribelio.ui.widget.EffectEditLayout
import com.pribelio.ui.widget.IndicativeHorizontalScrollView
import com.pribelio.ui.widget.SettingCheck
import com.pribelio.ui.widget.gesture.CustomGestureFrameLayout
import com.pribelio.utils.AsyncTask

class VideoEditorActivity : Base2Activity(),
		View.OnClickListener,
		com.pribelio.function.media.source.SourceCallback,
		com.pribelio.function.editor.EditorCallback,
		com.pribelio.function.editor.EditorListener,
		com.pribelio.function.editor.action.ActionCallback,
		com.pribelio.function.editor.action.ActionHistory.Action,
		com.pribelio.function.editor.action.ActionHistory.ActionListener,
		com.pribelio.function.editor.EditorStateListener,
		com.pribelio.function.online.OnlineConfigManager.OnlineDataListener,
        SaveDialog.SaveListener,
		EffectEditLayout.EditListener,
		CustomGestureFrameLayout.GestureListener {

	companion object Launcher {

		/**
		 * The data key and function type travel as intent extras under these names.
		 */
		fun start(context: Context, dataKey: String, type: Int) {
			val intent = Intent(context, VideoEditorActivity::class.java)
			intent.putExtra("pick_data_temp_storage_key", dataKey)
			intent.putExtra("fun_type", type)
			context.startActivity(intent)
		}
	}

	private lateinit var mBottomBarSecondContainer: RelativeLayout
	private lateinit var mBottomHorizontalScrollView: IndicativeHorizontalScrollView
	private var bottomBar: ItemViewHolder? = null
	private var funType2: Int? = null
	private var timeText: TextView? = null
	private lateinit var mVideoEditorManager: VideoEditorManager

	private lateinit var mBottomFunSecondLayout: LinearLayout

	private lateinit var mBottomFunSecondScrollView: IndicativeHorizontalScrollView

	private val bottomItems3 = arrayListOf<ItemViewHolder>()

	private fun showBottomFun(show: Boolean, funType: Int?, transitionBean: TransitionBean? = null) {

		// The strip is emptied and hidden on every call. It is shown again only when a bean with
		// at least one text is found.
		mBottomFunSecondLayout.removeAllViews()
		setBottomBarSecondVisible(false)
		if (show) {
			this.funType2 = funType

			val textEditListener = object : View.OnClickListener, TextInputShade.TextInputListener {

				override fun onCancel() {
				}

				override fun onConfirm(text: String, tag: Any?) {
					// The tag is the row index passed to TextInputShade.show (0 or 1). A non-Int
					// tag drops the edit.
					val index = tag as? Int ?: return
					// This reads the field, not the captured parameter, so a confirm after the
					// panel closed finds null and changes nothing.
					val bean = when (funType2) {
						1 -> mVideoEditorManager.getThemeConfig().getIntroStyle()?.textBean as? IDynamicTextBean
						3 -> mVideoEditorManager.getThemeConfig().getOutroStyle()?.textBean as? IDynamicTextBean
						2 -> mVideoEditorManager.getThemeConfig().getThemeStyle()?.textBean as? IDynamicTextBean
						else -> null
					}
					if (bean != null) {
						// Index 1 is only reachable when there are at least two texts, because the
						// second edit button is hidden otherwise.
						bean.texts?.set(index, text)
						timeText?.text = text
					}
				}

				override fun onClick(v: View?) {
					if (v == null) {
						return
					}
					val item = v.tag as? ItemViewHolder
					// A click on the item held in volumePanel closes the panel instead of editing.
					if (item == volumePanel) {
						showBottomFun(false, null)
						return
					}

					when (v.id) {
						R.id.theme_text_edit1 -> {
							timeText = item?.findView(R.id.theme_text1) as TextView?
							val bean = item?.getTag() as? IDynamicTextBean
							if (bean != null) {
								TextInputShade().show(this@VideoEditorActivity, bean.texts?.getOrNull(0) ?: "", this, 0)
							}
						}
						R.id.theme_text_edit2 -> {
							timeText = item?.findView(R.id.theme_text2) as TextView?
							val bean = item?.getTag() as? IDynamicTextBean
							if (bean != null) {
								TextInputShade().show(this@VideoEditorActivity, bean.texts?.getOrNull(1) ?: "", this, 1)
							}
						}
						R.id.switch_view -> {
							// The switch flips its own state first, and the new state is then
							// written to the config for this call's funType.
							var check = v as SettingCheck
							check.setCheck(!check.isChecked())
							when (funType) {
								1 -> {
									mVideoEditorManager.getThemeConfig().setIntroEnabled(check.isChecked())
									refreshSeekBars()
								}
								3 -> {
									mVideoEditorManager.getThemeConfig().setOutroEnabled(check.isChecked())
									refreshSeekBars()
								}
								2 -> {
									mVideoEditorManager.getThemeConfig().setThemeEnabled(check.isChecked())
									refreshSeekBars()
								}
							}
						}
					}
				}

			}

			var themeTitle = -1
			var enableTitle = -1
			var isEnable = false
			var bean: IDynamicTextBean? = null
			when (funType) {
				1 -> {
					isEnable = mVideoEditorManager.getThemeConfig().isIntroEnabled()
					bean = mVideoEditorManager.getThemeConfig().getIntroStyle()?.textBean as? IDynamicTextBean
					themeTitle = R.string.video_edit_bottom_theme_edit_title_intro
					enableTitle = R.string.video_edit_bottom_theme_edit_enable_intro
				}
				3 -> {
					isEnable = mVideoEditorManager.getThemeConfig().isOutroEnabled()
					bean = mVideoEditorManager.getThemeConfig().getOutroStyle()?.textBean as? IDynamicTextBean
					themeTitle = R.string.video_edit_bottom_theme_edit_title_outro
					enableTitle = R.string.video_edit_bottom_theme_edit_enable_outro
				}
			}

			if (bean != null) {
				val texts = bean.texts
				if (texts != null && texts.isNotEmpty()) {
					setBottomBarSecondVisible(true)
					// The theme edit bar is inflated once and reused. Each call re-binds its
					// texts, listeners and tag.
					if (bottomBar == null) {
						bottomBar = ItemViewHolder.Factory
								.createFromLayout(this, R.layout.edit_bottom_item_theme_edit_view)
					}

					bottomBar!!.setTag(bean)

					// It takes the full screen width with scrolling off, so the single panel fills
					// the strip.
					val layoutParams = LinearLayout.LayoutParams(DeviceUtils.getScreenWidth(), LinearLayout.LayoutParams.MATCH_PARENT)
					mBottomFunSecondLayout.addView(bottomBar!!.getRootView(), layoutParams)
					mBottomFunSecondScrollView.setScrollable(false)
					(bottomBar!!.findView(R.id.title) as TextView?)?.apply {
						setText(themeTitle)
					}

					(bottomBar!!.findView(R.id.theme_text1) as TextView?)?.apply {
						visibility = View.VISIBLE
						// This index is valid because the list was checked to be non-empty.
						text = texts[0]
					}

					(bottomBar!!.findView(R.id.theme_text_edit1) as ImageView?)?.apply {
						visibility = View.VISIBLE
						setOnClickListener(textEditListener)
						tag = bottomBar
					}
					(bottomBar!!.findView(R.id.theme_text2) as TextView?)?.apply {
						if (texts.size > 1) {
							visibility = View.VISIBLE
							text = texts[1]
						} else {
							visibility = View.GONE
						}
					}
					(bottomBar!!.findView(R.id.theme_text_edit2) as ImageView?)?.apply {
						if (texts.size > 1) {
							visibility = View.VISIBLE
							setOnClickListener(textEditListener)
							tag = bottomBar
						} else {
							visibility = View.GONE
						}
					}

					// The strip is 140dp tall for two text rows and 90dp for one.
					val containerParams = mBottomBarSecondContainer.layoutParams
					if (texts.size > 1) {
						containerParams.height = DeviceUtils.dp2px(140f)
					} else {
						containerParams.height = DeviceUtils.dp2px(90f)
					}
					mBottomBarSecondContainer.layoutParams = containerParams
				}
			}

			showEditTabs(false)
			setupBackTab(show, textEditListener)
			// Only intro (1) and outro (3) set an enable title, so only they get the switch. Type
			// 2 gets the transition list, and any other type gets just the back tab.
			if (enableTitle != -1) {
				val item = ItemViewHolder.Factory.createFromLayout(
						this,
						R.layout.edit_bottom_item_theme_enable_view
				)
				(item.findView(R.id.title) as TextView?)?.setText(enableTitle)
				(item.findView(R.id.switch_view) as SettingCheck?)?.apply {
					setOnClickListener(textEditListener)
					tag = item
					setCheck(isEnable)
				}
				layoutBottomSecondItems(arrayListOf(item), Gravity.END, -1)
			} else if (funType == 2) {
				// Cleared first so reopening the panel does not stack a second copy of the items.
				bottomItems3.clear()
				val itemWidth = ResourceUtils.getDimension(R.dimen.video_edit_bottom_theme_item_width).toInt()
				val itemHeight = ResourceUtils.getDimension(R.dimen.video_edit_bottom_theme_item_height).toInt()
				val itemMargin = ResourceUtils.getDimension(R.dimen.video_edit_bottom_theme_item_margin).toInt()
				BuiltinTransitions.getTransitions().values.forEach { bean ->
					val listener = View.OnClickListener { view1 ->
						val item = view1.tag as? ItemViewHolder
						if (item != null) {
							val cutTo = item.getTag() as? CutTo
							// An item without a CutTo still runs the task, passing an empty type
							// to setTransition.
							val cutToType = cutTo?.getCutType() ?: ""
							val effect = cutTo?.effectBean
							// The transition is applied on the thread pool. The busy view is shown
							// before it starts, and the seek bars and highlight refresh on the
							// main thread once it is done.
							object : AsyncTask<Unit, Unit, Unit>() {

								override fun onPreExecute() {
									super.onPreExecute()
									applyVisibility(true)
								}

								override fun doInBackground(vararg params: Unit) {
									if (effect == null) {
										mVideoEditorManager.setTransition(cutToType)
									} else {
										mVideoEditorManager.setEffectTransition(effect, cutToType, false)
									}
								}

								override fun onPostExecute(result: Unit) {
									super.onPostExecute(result)
									applyVisibility(false)
									refreshSeekBars()
									highlightStyleItem(cutToType)
								}
							}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
						}
					}

					val item = ItemViewHolder.Factory.createFromLayout(
							this, R.layout.edit_bottom_item_view, bean.textResId,
							bean.iconResId, listener)
					//新style  转场库数据  放置的
					item.setTag(CutTo(bean.styleType, transitionBean))
					val params = LinearLayout.LayoutParams(itemWidth, itemHeight).apply {
						gravity = Gravity.CENTER
						leftMargin = itemMargin
						rightMargin = itemMargin
					}
					item.getRootView()?.layoutParams = params
					bottomItems3.add(item)
				}
				layoutBottomSecondItems(bottomItems3, Gravity.START, -1)

				// Highlight falls back from the passed transition to the theme style, then to the
				// default style.
				val style = transitionBean?.getStyle()?.styleType
						?: mVideoEditorManager.getThemeConfig().getThemeStyle()?.styleType
						?: mVideoEditorManager.getThemeConfig().getDefaultStyle()?.styleType
				//判断当前特效对应的按钮高亮
				highlightStyleItem(style)
			}

			mBottomHorizontalScrollView.setScrollable(false)
		} else {
			// Clearing these makes a late text confirm a no-op. It also stops a later edit from
			// writing into a stale TextView.
			timeText = null
			funType2 = null
			setBottomBarSecondVisible(false)
			setupBackTab(false)
			showEditTabs(true)
		}
	}
}
