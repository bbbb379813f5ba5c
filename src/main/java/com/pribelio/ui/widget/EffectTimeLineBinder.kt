/*
 * Builds the view a TimeLineView shows for one edit effect, and binds it. bindEffect gives the
 * bean to the timeline and asks createContentView for a view chosen by the bean's media type. It
 * then fills that view with the bean's image or text and sets its margins, background colour,
 * content size and timeline style. If no media type matches, only the effectBean assignment
 * happens. Both methods must map media types to the same view classes, because the binding step
 * casts by type.
 */
package com.pribelio.ui.widget

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.android.absbase.utils.DensityUtils
import com.android.absbase.utils.ResourceUtils
import com.pribelio.R
import com.pribelio.function.editor.core.ColoredEffectBean
import com.pribelio.function.editor.core.EditState
import com.pribelio.function.editor.core.OpacityEditorBean
import com.pribelio.utils.EffectTypeIds

object EffectTimeLineBinder {

    /**
     * @param pxPerMs 每单位时长对应的 item 宽度
     * @param fix 传给 TimeLineView 的修正值
     */
    fun bindEffect(timeLine: TimeLineView, effectBean: EditState, pxPerMs: Float = 0f, fix: Int? = null) {
        // This is assigned before the null check, so the timeline holds the bean even when its
        // media type yields no view.
        timeLine.effectBean = effectBean
        val context = timeLine.context
        val contentView = createContentView(effectBean, context)
        if (contentView != null) {
            timeLine.setContentView(contentView)
            timeLine.isInterceptContentContainerEvent = true

            // bind
            if (effectBean.mediaType == EffectTypeIds.EffectType.photoType()
                || effectBean.mediaType == EffectTypeIds.EffectType.stickerType()
                || effectBean.mediaType == EffectTypeIds.EffectType.overlayType()
                || effectBean.mediaType == EffectTypeIds.EffectType.frameType()) {
                // createContentView builds a BitmapContentView for these four types, so the cast
                // matches. If the two type lists drift apart, setData is skipped rather than
                // throwing.
                val bitmapContentView = contentView as? BitmapContentView
                bitmapContentView?.setData(effectBean)
            } else if (effectBean.mediaType == EffectTypeIds.EffectType.musicType() ||
                effectBean.mediaType == EffectTypeIds.EffectType.textType() ||
                effectBean.mediaType == EffectTypeIds.EffectType.subtitleType()
            ) {
                // Music shares this branch but gets a SoundTrimView from createContentView. Text
                // is written only when the view is a TextView and the bean is an
                // OpacityEditorBean; otherwise nothing is set.
                val textView = contentView as? TextView
                val opacityEditorBean = effectBean as? OpacityEditorBean
                if (textView != null && opacityEditorBean != null) {
                    textView.text = opacityEditorBean.text
                }
            }

            /**
             * 设置 item宽度
             */
            val itemWidth = (effectBean.duration * pxPerMs).toInt()
            // The same value is used as the top and bottom margin here and is passed to
            // updateContentSize below.
            val paddingV = ResourceUtils.getDimension(R.dimen.effect_edit_timeline_padding).toInt()
            // The view fills its container; itemWidth is not applied through these params but goes
            // to updateContentSize.
            val lp = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            lp.setMargins(0, paddingV, 0, paddingV)
            contentView.layoutParams = lp

            // bind background
            if (effectBean is ColoredEffectBean) {
                val backgroundColor = effectBean.backgroundColor
                // A null colour leaves the view's current background unchanged.
                if (backgroundColor != null) {
                    contentView.setBackgroundColor(backgroundColor)
                }
            }
            // Width is duration times pxPerMs, truncated: 2000 × 0.05 gives 100. With the default
            // pxPerMs of 0 the width is always 0.
            timeLine.updateContentSize(itemWidth, fix, paddingV)

            /**
             * 设置 timeline 样式
             */
            val mainColorTone = ResourceUtils.getColor(R.color
                    .main_color_tone)
            timeLine.setTimeLineStyle(true, mainColorTone)
        }
    }

    /**
     * Returns a new view on each call: a BitmapContentView for photo, sticker, overlay and frame,
     * a styled TextView for text and subtitle, and a SoundTrimView for music. Any other type gives
     * null, and bindEffect then skips all binding.
     */
    private fun createContentView(effectBean: EditState, context: Context): View? {
        var view: View? = null
        if (effectBean.mediaType == EffectTypeIds.EffectType.photoType()
            || effectBean.mediaType == EffectTypeIds.EffectType.stickerType()
            || effectBean.mediaType == EffectTypeIds.EffectType.overlayType()
            || effectBean.mediaType == EffectTypeIds.EffectType.frameType()) {
            view = BitmapContentView(context)
        } else if (effectBean.mediaType == EffectTypeIds.EffectType.textType() ||
            effectBean.mediaType == EffectTypeIds.EffectType.subtitleType()) {
            val contentView = TextView(context)
            contentView.setTextColor(ResourceUtils.getColor(R.color.effect_edit_timeline_text_bean_color))
            contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                ResourceUtils.getDimension(R.dimen.time_line_view_item_fun_effect_text_size))
            view = contentView
        } else if (effectBean.mediaType == EffectTypeIds.EffectType.musicType()) {
            val soundTrimView = SoundTrimView(context)
            soundTrimView.selectTimeColor = ResourceUtils.getColor(R.color
                .video_edit_frame_add_effect_music_select_time_color)
            soundTrimView.setSelectHeight(DensityUtils.dpToPx(36f))
            soundTrimView.isNeedEdit = false
            soundTrimView.duration = effectBean.duration
            // The start and end times come from the bean's range, converted to Long.
            soundTrimView.startTime = effectBean.range.start.toLong()
            soundTrimView.endTime = effectBean.range.end.toLong()
            view = soundTrimView
        }
        if (view != null) {
            // The padding is truncated to whole pixels and applied equally on all four sides of
            // whichever view was created.
            val padding = ResourceUtils.getDimension(R.dimen.time_line_view_item_fun_effect_text_padding).toInt()
            view.setPadding(padding, padding, padding, padding)
        }
        return view
    }
}
