/*
 * Shows a list of EditState clips as a row of framed, numbered thumbnails ending with an add
 * button, and reports taps, reorders and deletions to an OnItemListener. setData and
 * setCurrentSelectEffectBean store state and call rebuild. rebuild recreates every child view from
 * beans, pendingDeletes, selected and deleteMode, so any change to those needs a rebuild after it.
 * A long press turns on delete mode. Delete marks then move clips into pendingDeletes, which only
 * hides them, and done removes them from beans and reports them. With dragging allowed,
 * DragListener moves an item with the finger and, on release, reorders beans using dropIndex.
 */
package com.pribelio.ui.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import com.pribelio.function.editor.core.EditState

/**
 * The clip list: one thumbnail per clip and an add button at the end.
 * A tap selects a clip. A long press starts delete mode: each clip shows a delete mark, a clip
 * can be dragged to a new place (when dragging is allowed), and the add button becomes "done",
 * which hands over the clips marked for deletion.
 */
class EffectListView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : HorizontalScrollView(context, attrs) {

    private val row = LinearLayout(context)
    private val density = resources.displayMetrics.density
    /**
     * One slot in the row is itemSize plus both margins, and dropIndex divides a drag by that slot
     * width.
     */
    private val itemSize = (56 * density).toInt()
    private val itemMargin = (4 * density).toInt()
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * The full ordered clip list, including clips already marked for deletion; positions given to
     * the listener and used for reordering are indices in this list.
     */
    private val beans = ArrayList<EditState>()
    /**
     * Clips marked in delete mode: rebuild skips them, but they stay in beans until done is
     * tapped.
     */
    private val pendingDeletes = ArrayList<EditState>()
    private var listener: OnItemListener? = null
    private var allowDrag = true
    private var selected: EditState? = null
    private var deleteMode = false

    init {
        isHorizontalScrollBarEnabled = false
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        addView(row, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
    }

    fun setOnItemListener(l: OnItemListener?) {
        listener = l
    }

    fun setAllowDrag(allow: Boolean) {
        allowDrag = allow
    }

    fun setData(effects: List<EditState>) {
        beans.clear()
        beans.addAll(effects)
        // Delete mode and its marks outlive a refresh (a drag, an undo): only done ends it and frees the preview.
        rebuild()
    }

    fun setCurrentSelectEffectBean(bean: EditState?) {
        selected = bean
        rebuild()
    }

    /**
     * Starts from an empty row each time, so views keep no state between calls; the add button is
     * always the last child and gets no drag listener.
     */
    private fun rebuild() {
        row.removeAllViews()
        beans.forEachIndexed { index, bean ->
            if (bean !in pendingDeletes) row.addView(createItem(bean, index), itemParams())
        }
        val add = TextView(context).apply {
            text = if (deleteMode) DONE_MARK else ADD_MARK
            textSize = 24f
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            background = frame(Color.DKGRAY, Color.GRAY)
            setOnClickListener { onAddOrDone() }
        }
        row.addView(add, itemParams())
    }

    private fun itemParams() = LinearLayout.LayoutParams(itemSize, itemSize).apply {
        setMargins(itemMargin, 0, itemMargin, 0)
    }

    private fun frame(fill: Int, stroke: Int) = GradientDrawable().apply {
        setColor(fill)
        setStroke((2 * density).toInt(), stroke)
        cornerRadius = 4 * density
    }

    private fun createItem(bean: EditState, index: Int): View {
        val item = FrameLayout(context)
        // Unselected items get a transparent stroke, so every item keeps the same frame size and
        // only the selected one shows a white border.
        item.background = frame(Color.BLACK, if (isSelected(bean)) Color.WHITE else Color.TRANSPARENT)
        val pad = (2 * density).toInt()
        item.setPadding(pad, pad, pad, pad)
        item.addView(BitmapContentView(context).also { it.setData(bean) },
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        item.addView(TextView(context).apply {
            // Shows index + 1, so the clip at position 0 in beans is labelled 1.
            text = (index + 1).toString()
            setTextColor(Color.WHITE)
            textSize = 10f
        }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.START or Gravity.BOTTOM))
        if (deleteMode) {
            item.addView(TextView(context).apply {
                text = DELETE_MARK
                setTextColor(Color.WHITE)
                setBackgroundColor(Color.RED)
                gravity = Gravity.CENTER
                // Only marks the clip: it leaves the row at once, but it is removed from beans and
                // reported only when done is tapped.
                setOnClickListener {
                    pendingDeletes.add(bean)
                    rebuild()
                }
            }, FrameLayout.LayoutParams(itemSize / 3, itemSize / 3, Gravity.END or Gravity.TOP))
        }
        item.setOnClickListener {
            // In delete mode a tap does nothing, so the delete mark and dragging are the only
            // actions there.
            if (deleteMode) return@setOnClickListener
            selected = bean
            // Rebuilds first, so the new highlight is in place before the listener hears of the
            // click.
            rebuild()
            listener?.onItemClick(bean, index)
            listener?.onFrameChanged(index)
        }
        item.setOnLongClickListener {
            if (!deleteMode) {
                deleteMode = true
                listener?.onDeleteStart()
                rebuild()
            }
            // Returning true consumes the long press, so the release that ends it is not also
            // taken as a click.
            true
        }
        item.setOnTouchListener(DragListener(bean))
        return item
    }

    /**
     * Compares by identity rather than by object, so a bean from a refreshed list with the same
     * identity stays highlighted.
     */
    private fun isSelected(bean: EditState) = selected?.identity == bean.identity

    private fun onAddOrDone() {
        if (deleteMode) {
            deleteMode = false
            // Copies the marks before they are cleared, so the list given to onItemsDeleted is not
            // emptied by the clear below.
            val deleted = ArrayList(pendingDeletes)
            beans.removeAll(deleted)
            pendingDeletes.clear()
            rebuild()
            listener?.onItemsDeleted(deleted)
        } else {
            listener?.onAddClick()
        }
    }

    /**
     * In delete mode an item follows the finger; on release it takes the place it was dropped on.
     */
    private inner class DragListener(private val bean: EditState) : OnTouchListener {
        private var downX = 0f
        private var dragging = false

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            // Outside delete mode, or with dragging switched off, the item's own click and
            // long-click handling takes the event.
            if (!deleteMode || !allowDrag) return false
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.rawX
                    dragging = false
                    // Asked at once from the item's parent up: this scroller would take the move
                    // before the item sees it pass the slop.
                    v.parent?.requestDisallowInterceptTouchEvent(true)
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX - downX
                    // Moves under the system touch slop count as a tap, not a drag; once past it,
                    // the item follows the finger's offset from the down position.
                    if (!dragging && Math.abs(dx) > touchSlop) {
                        dragging = true
                    }
                    if (dragging) v.translationX = dx
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (dragging) {
                        val from = beans.indexOf(bean)
                        // For example, at density 2 a slot is 112 + 16 = 128 px; an item dropped
                        // from 3 after -200 px gives -200 / 128, which rounds to -2, so it lands
                        // on 1.
                        val to = dropIndex(from, v.translationX, itemSize + itemMargin * 2, beans.size)
                        // Resets the offset before the order is checked, so an item dropped back
                        // on its own slot springs back.
                        v.translationX = 0f
                        dragging = false
                        if (from >= 0 && to != from) {
                            // Removal shifts later items left first, so to counts places in the
                            // shortened list: [A, B, C, D] from 1 to 3 gives [A, C, D, B].
                            beans.add(to, beans.removeAt(from))
                            rebuild()
                            // The listener receives a copy, so later changes to beans do not show
                            // through it.
                            listener?.onItemMove(ArrayList(beans), from, to)
                        }
                        return true
                    }
                }
            }
            // While dragging, the move is consumed; otherwise false lets the item's click handling
            // see the rest of the gesture.
            return dragging
        }
    }

    interface OnItemListener {
        fun onItemClick(effectBean: EditState, position: Int)
        fun onItemMove(beans: List<EditState>, from: Int, to: Int)
        fun onAddClick()
        fun onDeleteStart()
        fun onItemsDeleted(beans: List<EditState>)
        fun onFrameChanged(frame: Int)
    }

    companion object {
        private const val ADD_MARK = "+"
        private const val DONE_MARK = "\u2713"
        private const val DELETE_MARK = "\u00D7"

        /**
         * The slot an item lands on after moving dx px: e.g. from 1, dx 130 with 64 px slots
         * among 5 gives 3; it stays within 0..count-1.
         */
        fun dropIndex(from: Int, dx: Float, slot: Int, count: Int): Int {
            // A non-positive slot or an empty list leaves the item where it was.
            if (slot <= 0 || count <= 0) return from
            return (from + Math.round(dx / slot)).coerceIn(0, count - 1)
        }
    }
}
