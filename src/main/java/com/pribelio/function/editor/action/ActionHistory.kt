/*
 * Keeps a linear undo/redo history of editor actions in a Vector, with an AtomicInteger cursor
 * marking the last applied entry. push discards any redoable entries beyond the cursor, fills the
 * new action's title and hint through fillTips, appends it and advances the cursor. undo returns
 * the entry at the cursor and then steps back; redo steps forward and returns the entry it lands
 * on. Neither runs the action, since this class only tracks position. canUndo and canRedo repeat
 * the same bounds checks that make undo and redo return null, and clear returns to the empty state
 * with cursor -1.
 */
package com.pribelio.function.editor.action

import android.view.Gravity
import com.pribelio.R
import com.pribelio.function.AspectRatio
import com.pribelio.function.editor.core.OpacityEditorBean
import java.util.Vector
import java.util.concurrent.atomic.AtomicInteger

class ActionHistory {
    /**
     * Entries are kept in recording order; those at indices up to the cursor count as applied, and
     * those after it are redoable until the next push removes them.
     */
    private val actions = Vector<BaseAction>()

    // Index of the last applied action, -1 when nothing can be undone
    private val cursor = AtomicInteger(-1)

    interface Action {
        fun execute()
    }

    interface ActionListener {
        fun onAction(action: BaseAction)
    }

    // Fills the undo/redo tip texts of an action before it is recorded
    fun fillTips(action: BaseAction) {
        // Where a target is required and is null, or the type is not listed, title and hint stay
        // unset. Title is built from oldValue or the inputs; hint from newValue or the outputs.
        when (action) {
            is PayloadAction -> {
                val a = action.oldValue
                val b = action.newValue
                when (action.type) {
                    // The also block assigns the built string to hint and then title receives the
                    // same string, so undo and redo show one message.
                    ActionType.TYPE_TEXT_BACKGROUND ->
                        if (action.target is OpacityEditorBean) action.title = ActionTips.buildMessage(R.string.action_tips_prefix_text, R.string.action_tips_suffix_background).also { action.hint = it }

                    ActionType.TYPE_COLOR ->
                        if (action.target is OpacityEditorBean) action.title = ActionTips.buildMessage(R.string.action_tips_prefix_text, R.string.action_tips_suffix_color).also { action.hint = it }

                    ActionType.TYPE_OPACITY ->
                        if (action.target is OpacityEditorBean) {
                            // Unchecked casts mean a null or non-Int oldValue or newValue throws
                            // here, so opacity actions must carry Int values.
                            action.hint = ActionTips.buildMessage(R.string.action_tips_prefix_opacity, null, (b as Int).toString())
                            action.title = ActionTips.buildMessage(R.string.action_tips_prefix_opacity, null, (a as Int).toString())
                        }

                    ActionType.TYPE_TEXT_ALIGN -> {
                        if (action.target is OpacityEditorBean) {
                            // Only an exact START, END or CENTER value matches, so a combined
                            // value such as Gravity.START or Gravity.CENTER_VERTICAL falls to the
                            // unknown suffix. Gravity.CENTER_HORIZONTAL alone also falls there,
                            // because it differs from CENTER.
                            val alignTip: (Int) -> Int = { gravity ->
                                when (gravity) {
                                    Gravity.START -> R.string.action_tips_suffix_left
                                    Gravity.END -> R.string.action_tips_suffix_right
                                    Gravity.CENTER -> R.string.action_tips_suffix_center
                                    else -> R.string.action_tips_suffix_unknown
                                }
                            }
                            action.hint = ActionTips.buildMessage(R.string.action_tips_prefix_align, alignTip(b as Int))
                            action.title = ActionTips.buildMessage(R.string.action_tips_prefix_align, alignTip(a as Int))
                        }
                    }

                    ActionType.TYPE_VOLUME_CHANGE ->
                        // buildTip takes a media type, not a string id; the prefix is a string.
                        action.title = ActionTips.buildMessage(R.string.action_tips_prefix_music_volume, R.string.action_tips_suffix_change).also { action.hint = it }

                    ActionType.TYPE_TEXT_INPUT ->
                        action.title = ActionTips.buildMessage(R.string.action_tips_prefix_text, R.string.action_tips_suffix_input).also { action.hint = it }

                    ActionType.TYPE_FORMAT -> {
                        // When a value is not an AspectRatio, the safe call yields null and
                        // toString produces the text "null", which then appears in the tip.
                        action.title = ActionTips.buildMessage(R.string.action_tips_prefix_frame, null, (a as? AspectRatio)?.label.toString())
                        action.hint = ActionTips.buildMessage(R.string.action_tips_prefix_frame, null, (b as? AspectRatio)?.label.toString())
                    }

                    ActionType.TYPE_LAYOUT_BACKGROUND ->
                        action.title = ActionTips.buildMessage(R.string.action_tips_prefix_clip, R.string.action_tips_suffix_background).also { action.hint = it }

                    ActionType.TYPE_REPLACE -> {
                        val target = action.target
                        if (null != target) {
                            // buildTip is keyed by the target's mediaType rather than a prefix
                            // string id, so the wording follows the kind of media that was
                            // replaced.
                            action.title = ActionTips.buildTip(target.mediaType, R.string.action_tips_suffix_replace)
                            action.hint = action.title
                        }
                    }

                    else -> {
                    }
                }
            }

            is MultiListAction -> {
                val inputs = action.inputs
                val outputs = action.outputs
                when (action.type) {
                    ActionType.TYPE_THEME ->
                        action.title = ActionTips.buildMessage(R.string.action_tips_suffix_theme, R.string.action_tips_suffix_change).also { action.hint = it }

                    // The editor records volume changes as a MultiListAction ([original, soundtrack]).
                    ActionType.TYPE_VOLUME_CHANGE ->
                        action.title = ActionTips.buildMessage(R.string.action_tips_prefix_music_volume, R.string.action_tips_suffix_change).also { action.hint = it }

                    ActionType.TYPE_FONT_CHANGE -> {
                        // Index 0 is read as a path and index 1 as a name. A null path falls back
                        // to the name and then to "unknown", and an empty path becomes "Default".
                        // For example, [null, "Roboto"] gives "Roboto", ["", "Roboto"] gives
                        // "Default" because an empty path is not null, and [null, null] gives
                        // "unknown".
                        var inputsFontPath = inputs?.get(0) as? String
                        val inputsFontName = inputs?.get(1) as? String
                        var outputsFontPath = outputs?.get(0) as? String
                        val outputsFontName = outputs?.get(1) as? String
                        if (null == inputsFontPath) {
                            inputsFontPath = inputsFontName ?: "unknown"
                        }

                        if (null == outputsFontPath) {
                            outputsFontPath = outputsFontName ?: "unknown"
                        }

                        val input = if (inputsFontPath.isEmpty()) "Default" else inputsFontPath
                        val output = if (outputsFontPath.isEmpty()) "Default" else outputsFontPath
                        action.hint = ActionTips.buildMessage(R.string.action_tips_prefix_font, null, output)
                        action.title = ActionTips.buildMessage(R.string.action_tips_prefix_font, null, input)
                    }

                    ActionType.TYPE_FORMAT -> {
                        // Index 0 selects the prefix and index 1 supplies the ratio label. A type
                        // of 0, or a missing or non-Int type, selects the frame prefix, and any
                        // other Int such as 1 selects crop.
                        val inputsType = inputs?.get(0) as? Int ?: 0
                        val inputsRatio = inputs?.get(1) as? AspectRatio
                        val outputsType = outputs?.get(0) as? Int ?: 0
                        val outputsRatio = outputs?.get(1) as? AspectRatio
                        val inputsPrefix = if (inputsType == 0) R.string.action_tips_prefix_frame else R.string.action_tips_prefix_crop
                        val outputsPrefix = if (outputsType == 0) R.string.action_tips_prefix_frame else R.string.action_tips_prefix_crop
                        action.title = ActionTips.buildMessage(inputsPrefix, null, inputsRatio?.label.toString())
                        action.hint = ActionTips.buildMessage(outputsPrefix, null, outputsRatio?.label.toString())
                    }

                    else -> {
                    }
                }
            }

            is MoveAction -> {
                val target = action.target
                if (null != target) {
                    // Only TYPE_ROTATE gets the rotate suffix; TYPE_MOVE and every other type get
                    // the move suffix.
                    val suffixId = if (action.type == ActionType.TYPE_MOVE) R.string.action_tips_suffix_move
                    else if (action.type == ActionType.TYPE_ROTATE) R.string.action_tips_suffix_rotate
                    else R.string.action_tips_suffix_move
                    action.title = ActionTips.buildTip(target.mediaType, suffixId)
                    action.hint = action.title
                }
            }

            is AddAction -> {
                val target = action.target
                if (null != target) {
                    // The hint is built once and the title copies it, so add, remove, trim and
                    // duration actions show the same text in both directions.
                    action.hint = ActionTips.buildTip(target.mediaType, R.string.action_tips_suffix_add)
                    action.title = action.hint
                }
            }

            is RemoveAction -> {
                val target = action.target
                if (null != target) {
                    action.hint = ActionTips.buildTip(target.mediaType, R.string.action_tips_suffix_remove)
                    action.title = action.hint
                }
            }

            is SwapAction -> {
                // Swap tips need no target, so they are always filled, even when nothing else
                // about the action is known.
                action.hint = ActionTips.buildMessage(R.string.action_tips_prefix_clip, R.string.action_tips_suffix_exchange)
                action.title = action.hint
            }

            is TrimAction -> {
                val target = action.target
                if (null != target) {
                    action.hint = ActionTips.buildTip(target.mediaType, R.string.action_tips_suffix_trim)
                    action.title = action.hint
                }
            }

            is DurationAction -> {
                val target = action.target
                if (null != target) {
                    action.hint = ActionTips.buildTip(target.mediaType, R.string.action_tips_suffix_duration)
                    action.title = action.hint
                }
            }

            is TargetAction -> {
            }
        }
    }

    /**
     * With 5 entries and cursor 2, indices 4 and 3 are removed from the end downward so the
     * remaining indices stay valid. The action is then added at index 3 and the cursor becomes 3.
     * This works because truncation leaves size equal to cursor + 1, so incrementing the cursor
     * lands on the new last index.
     */
    fun push(action: BaseAction) {
        val index = cursor.get()
        val lastIndex = actions.size - 1
        if (lastIndex >= index + 1) {
            for (i in lastIndex downTo index + 1) {
                actions.removeAt(i)
            }
        }
        // Tips are filled before the action is stored, so any entry later returned by undo or redo
        // already carries its title and hint.
        fillTips(action)
        actions.add(action)
        cursor.incrementAndGet()
    }

    /**
     * With cursor 2 and 5 entries, redo returns actions[3] and leaves the cursor at 3. Once the
     * cursor reaches the last index, it returns null and changes nothing.
     */
    fun redo(): BaseAction? =
        if (cursor.get() + 1 >= actions.size) null
        else {
            actions[cursor.incrementAndGet()]
        }

    /**
     * The entry is read before the cursor moves back, so the returned action is the one being
     * undone. From cursor 0 it returns actions[0] and sets the cursor to -1, after which undo
     * returns null.
     */
    fun undo(): BaseAction? {
        val index = cursor.get()
        val size = actions.size
        return if (index < 0 || size <= index) null
        else actions[index].also { cursor.decrementAndGet() }
    }

    /**
     * Matches the null condition in redo, so a true result means the next redo returns an action.
     */
    fun canRedo(): Boolean = cursor.get() + 1 < actions.size

    /**
     * Uses the same bounds as undo: false when the cursor is -1 or not below the size.
     */
    fun canUndo(): Boolean {
        val index = cursor.get()
        val size = actions.size
        return !(index < 0 || size <= index)
    }

    /**
     * Resetting the cursor to -1 together with emptying the list restores the initial state, in
     * which both canUndo and canRedo are false.
     */
    fun clear() {
        actions.clear()
        cursor.set(-1)
    }
}
