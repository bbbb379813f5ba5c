/*
 * Wraps one item tile's view tree. The factory looks up the image, text, badge, crown, download,
 * progress and mask views by id once, and the setters then forward to them. Any of these views may
 * be null, either because the root is null or because the layout lacks that id, and each setter
 * does nothing when its view is missing. The holder stores itself as the root view's tag, so code
 * holding only the view can get back to it.
 */
package com.pribelio.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.pribelio.R
import com.pribelio.ui.widget.CircleFillProgressView
import com.pribelio.ui.widget.FontView

class ItemViewHolder {

    var rootView: ViewGroup? = null
        private set
    var fontView: FontView? = null
    var imageView: ImageView? = null
        private set
    var textView: TextView? = null
        private set
    private var newFlagView: ImageView? = null
    var crownView: ImageView? = null
        private set
    var downloadView: ImageView? = null
        private set
    var circleProgressBarContainer: ViewGroup? = null
        private set
    var circleProgressBar: CircleFillProgressView? = null
        private set
    var progressText: TextView? = null
        private set
    var maskView: View? = null
        private set

    /**
     * Holder-level tag, separate from the root view's tag, which always points to this holder.
     */
    var tag: Any? = null
    var enabled = false

    companion object Factory {

        /**
         * Shared by both other factories. A null view gives a holder whose views are all null.
         * text and bitmapResId are resource ids applied only when non-null, and l is set on the
         * root only when non-null.
         */
        fun create(
            activity: Activity, view: ViewGroup?, text: Int? = null,
            bitmapResId: Int? = null, l: View.OnClickListener? = null
        ): ItemViewHolder {
            val holder = ItemViewHolder()
            holder.rootView = view
            holder.rootView?.tag = holder
            holder.imageView = view?.findViewById(R.id.image_view)
            holder.textView = view?.findViewById(R.id.text_view)
            holder.newFlagView = view?.findViewById(R.id.newflag_view)
            holder.crownView = view?.findViewById(R.id.iv_crown)
            holder.downloadView = view?.findViewById(R.id.download_view)
            holder.circleProgressBar = view?.findViewById(R.id.circle_progress_bar)
            holder.circleProgressBarContainer = view?.findViewById(R.id.circle_progress_bar_container)
            holder.progressText = view?.findViewById(R.id.tv_progress)
            holder.maskView = view?.findViewById(R.id.mask)
            holder.fontView = view?.findViewById(R.id.font_view)
            text?.let { holder.textView?.setText(it) }
            bitmapResId?.let { holder.imageView?.setImageResource(it) }
            l?.let { holder.rootView?.setOnClickListener(it) }
            return holder
        }

        fun createFromLayout(
            activity: Activity,
            layoutResId: Int,
            text: Int? = null,
            bitmapResId: Int? = null,
            l: View.OnClickListener? = null
        ): ItemViewHolder {
            // Inflated with no parent, so the layout's root params are not applied yet. A root
            // that is not a ViewGroup makes viewGroup null.
            val viewGroup = activity.layoutInflater.inflate(layoutResId, null) as? ViewGroup
            // A fresh id replaces any id from the layout, so rootId gives each inflated tile its
            // own value.
            viewGroup?.id = View.generateViewId()
            return create(activity, viewGroup, text, bitmapResId, l)
        }

        fun createFromExisting(
            activity: Activity,
            viewId: Int,
            text: Int?,
            bitmapResId: Int?,
            l: View.OnClickListener?
        ): ItemViewHolder {
            // A missing view, or one that is not a ViewGroup, gives a holder with no views.
            val viewGroup = activity.findViewById<View?>(viewId) as? ViewGroup
            return create(activity, viewGroup, text, bitmapResId, l)
        }
    }

    /**
     * Is -1 when there is no root, the same value findView treats as no id.
     */
    val rootId: Int get() = rootView?.id ?: -1

    fun findView(viewId: Int): View? {
        // Searches only inside this tile's root, so ids from other tiles are not matched.
        return if (viewId != -1) rootView?.findViewById(viewId) else null
    }

    /**
     * Replaces the "new" badge; the old one is hidden, so null clears the badge.
     */
    fun setNewFlagView(view: ImageView?) {
        if (view !== newFlagView) newFlagView?.visibility = View.GONE
        newFlagView = view
    }

    fun setImageBitmap(bitmap: Bitmap) {
        imageView?.setImageBitmap(bitmap)
    }

    fun setImageDrawable(drawable: Drawable) {
        imageView?.setImageDrawable(drawable)
    }

    fun setText(textId: Int) {
        textView?.setText(textId)
    }

    fun setText(text: String) {
        textView?.text = text
    }

    fun setTextColor(color: Int) {
        textView?.setTextColor(color)
    }

    fun setTextSize(size: Float) {
        textView?.setTextSize(size)
    }

    fun setImageBackgroundColor(color: Int) {
        imageView?.setBackgroundColor(color)
    }

    /**
     * A null id clears the background instead of keeping the old one.
     */
    fun setImageBackgroundResource(resId: Int?) {
        resId?.let {
            imageView?.setBackgroundResource(it)
        } ?: imageView?.setBackground(null)
    }

    fun setOnClickListener(l: View.OnClickListener?) {
        rootView?.setOnClickListener(l)
    }

    fun setRootVisibility(visibility: Int) {
        rootView?.visibility = visibility
    }

    fun setScaleType(scaleType: ImageView.ScaleType) {
        imageView?.scaleType = scaleType
    }

    fun setImageResource(resId: Int) {
        imageView?.setImageResource(resId)
    }

    fun setRootBackgroundColor(color: Int) {
        rootView?.setBackgroundColor(color)
    }

    /**
     * As with the image background, a null id clears the root's background.
     */
    fun setRootBackgroundResource(resId: Int?) {
        resId?.let {
            rootView?.setBackgroundResource(it)
        } ?: rootView?.setBackground(null)
    }

    /**
     * Hidden uses GONE, so the tile takes no space in its parent.
     */
    fun setRootVisible(visible: Boolean) {
        if (visible) {
            rootView?.visibility = View.VISIBLE
        } else {
            rootView?.visibility = View.GONE
        }
    }
}
