/*
 * Owns one editing project: a copy-on-write list of effects (clips, cuts, audio groups and
 * overlays), the theme, and a playback clock run by a main-looper Handler. Structural edits end in
 * refresh, which lays the clips back-to-back, keeps one TransitionBean per cut and spans the theme
 * over the project. play, pause and seekTo move the clock and render through renderFrame into the
 * last GestureTarget seen. Recorded actions go into ActionHistory, and revertEditor and
 * restoreEditor replay them through applyStep.
 */
package com.pribelio.function.editor

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.pribelio.function.AspectRatio
import com.pribelio.function.editor.action.ActionCallback
import com.pribelio.function.editor.action.ActionHistory
import com.pribelio.function.editor.action.ActionTips
import com.pribelio.function.editor.action.AddAction
import com.pribelio.function.editor.action.BaseAction
import com.pribelio.function.editor.action.MultiListAction
import com.pribelio.function.editor.action.PayloadAction
import com.pribelio.function.editor.action.RemoveAction
import com.pribelio.function.editor.action.SwapAction
import com.pribelio.function.editor.action.TargetAction
import com.pribelio.function.editor.action.TrimAction
import com.pribelio.function.editor.core.EditState
import com.pribelio.function.editor.core.EffectData
import com.pribelio.function.editor.core.EffectGroup
import com.pribelio.function.editor.core.ImageEffectBean
import com.pribelio.function.editor.core.ThemeEffect
import com.pribelio.function.editor.core.TimeRange
import com.pribelio.function.editor.core.TransitionBean
import com.pribelio.function.editor.core.VideoEffectBean
import com.pribelio.function.overlay.BuiltinTransitions
import com.pribelio.function.player.callback.PlayerListener
import com.pribelio.function.session.EditSession
import com.pribelio.plugins.theme.IThemePlugin
import com.pribelio.plugins.theme.Style
import com.pribelio.ui.widget.gesture.EffectContainerLayout
import com.pribelio.ui.widget.gesture.GestureTarget
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The project being edited: its clips and effects, the theme, a playback clock over the timeline,
 * rendering into the preview, and the undo history.
 */
class VideoEditorManager(context: Context) {

    companion object {
        // Most media one project may hold.
        const val MAX_CLIPS = 50
        // About 25 progress reports a second.
        private const val TICK_MS = 40L
    }

    // Loading runs off the main thread while the views read, so the list is copy-on-write.
    private val effects = CopyOnWriteArrayList<EditState>()
    // One per cut between clips, also held in effects; reused by index so a chosen style stays.
    private val transitions = ArrayList<TransitionBean>()
    /**
     * Always present; setThemePlugin changes its plugin, music and styles.
     */
    private val theme = ThemeEffect.createInstance()
    /**
     * Cleared whenever the project is replaced or released, because its actions refer to the old
     * effects.
     */
    private val history = ActionHistory()
    private val playerListeners = CopyOnWriteArrayList<PlayerListener>()
    /**
     * Set by setActionCallback; null before that and after release, when recorded steps notify
     * nobody.
     */
    private var actionCallback: ActionHistory.Action? = null
    // The clock is driven by the main looper, so Robolectric's looper drives it in tests.
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The last target passed to play, renderFrame or attachGesture; calls that pass no target
     * render into this one.
     */
    private var gestureTarget: GestureTarget? = null
    // Same scale as the clips' and the music's volume: 128 plays the sound as recorded.
    private var originalAudioVolume = EffectGroup.DEFAULT_VOLUME
    /**
     * Set by any change and read by hasEdits; only setEffectData resets it.
     */
    private var edited = false
    // False while the preview is full screen (the activity hides its controls), so progress
    // reports then ask for no seek bar update.
    private var seekBarShown = true
    /**
     * The timeline time while the clock is stopped; while playing, currentTime comes from
     * clockBase instead.
     */
    private var position = 0L
    // Uptime at which the timeline was at 0, while playing.
    private var clockBase = 0L

    /**
     * Each track filters the start-sorted list on every read. timeline has everything except audio
     * groups and audioTimeline has only those; mainTrack has clips and cuts, and subTrack has the
     * rest, audio groups included.
     */
    val timeline = Timeline({ effects().filter { it !is EffectGroup } }, { projectDuration() })
    val audioTimeline = Timeline({ effects().filter { it is EffectGroup } }, { projectDuration() })
    private val mainTrack = Timeline({ effects().filter { isClip(it) || it is TransitionBean } }, { projectDuration() })
    private val subTrack = Timeline({ effects().filter { !isClip(it) && it !is TransitionBean } }, { projectDuration() })

    /**
     * Only startClock sets it and only stopClock clears it.
     */
    var isPlaying = false
        private set

    // While playing this follows the clock.
    val currentTime: Long
        get() = if (isPlaying) (SystemClock.uptimeMillis() - clockBase).coerceIn(0L, projectDuration()) else position

    /**
     * The room left for clips: 47 clips leave 3, and the result never drops below 0.
     */
    val pickLimit: Int
        get() = (MAX_CLIPS - effects.count { isClip(it) }).coerceAtLeast(0)

    /**
     * An empty project has duration 0, so it cannot go full screen.
     */
    val isFullScreenAllowed: Boolean
        get() = projectDuration() > 0

    // Whether a theme goes into the export.
    val hasClip: Boolean
        get() = theme.plugin != null

    /**
     * Each tick posts itself again after TICK_MS while playing, so a single chain runs until
     * stopClock removes it.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (!isPlaying) return
            val duration = projectDuration()
            val now = SystemClock.uptimeMillis() - clockBase
            // At the end, position is pinned to the duration before stopping, so the next start
            // begins again from 0.
            if (now >= duration) {
                position = duration
                stopClock()
                playerListeners.forEach { it.onPlaybackEnded() }
                return
            }
            playerListeners.forEach { it.onPlayProgress(now, duration, seekBarShown) }
            handler.postDelayed(this, TICK_MS)
        }
    }

    /**
     * Images and videos are the clips; every other effect type lies over them.
     */
    private fun isClip(effect: EditState) = effect is ImageEffectBean || effect is VideoEffectBean

    /**
     * A copy sorted by start; the backing list keeps its own order, which placeClip and
     * restoreEffect set.
     */
    private fun effects(): List<EditState> = effects.sortedBy { it.range.start }

    // Up to the end of the last clip; without clips, of the last effect.
    private fun projectDuration(): Long {
        // Clips ending at 2999 and 5999 give 5999, even if other effects run longer; with no
        // effects at all the duration is 0.
        val clips = effects.filter { isClip(it) }
        return (if (clips.isEmpty()) effects else clips).maxOfOrNull { it.range.end } ?: 0L
    }

    fun setEffectData(data: EffectData) {
        // The clock stops before the list is swapped, so no tick or audio runs over the old
        // effects.
        pause()
        effects.forEach { it.clearListeners() }
        effects.clear()
        // refresh rebuilds the cuts from the new clips, so none are kept.
        synchronized(transitions) { transitions.clear() }
        effects.addAll(data.getEffects())
        history.clear()
        edited = false
        position = 0L
        refresh()
    }

    fun getEffects(): List<EditState> = effects()

    fun getMainTrack(): Timeline = mainTrack

    fun getSubTrack(): Timeline = subTrack

    /**
     * The theme music is not in the list, so it is checked after the list.
     */
    fun findEffect(identity: Int): EditState? =
        effects.firstOrNull { it.identity == identity } ?: theme.music?.takeIf { it.identity == identity }

    fun addEffect(effect: EditState) {
        if (isClip(effect)) {
            // A clip from the album is made at 0; it goes after the last clip, one unit apart as
            // when the edit was opened.
            val end = projectDuration()
            // With the last clip ending at 5999 the new clip moves to 6000; in an empty project it
            // stays at 0.
            if (end > 0) effect.moveDst(end + 1)
        }
        // restoreEffect ignores an effect whose identity is already in the list.
        restoreEffect(effect)
        refresh()
        recordAction(AddAction(effect))
    }

    fun addAudioEffect(group: EffectGroup) {
        restoreEffect(group)
        EditSession.currentEffect = group
        recordAction(AddAction(group))
    }

    fun moveEffect(effect: EditState, targetTime: Long, newEnd: Long?) {
        // Looked up by identity, so a copy edits the instance in the list; with no match the
        // argument itself is changed.
        val live = findEffect(effect.identity) ?: effect
        // A move that canMove refuses changes nothing and leaves edited as it was.
        if (!live.canMove(targetTime, newEnd)) return
        live.moveDst(targetTime, newEnd)
        edited = true
    }

    /**
     * adjustEnd: the end was dragged, else the start. An effect with a source span trims its
     * source with it, so the content stays where it was on the timeline.
     */
    fun setEffectRange(effect: EditState, start: Long, end: Long, adjustEnd: Boolean) {
        val live = findEffect(effect.identity) ?: effect
        if (!live.canTrim(start, end)) return
        val range = live.range
        // An equal source start and end means there is no source span, so only the timeline bounds
        // move.
        val hasSource = range.sourceEnd > range.sourceStart
        if (adjustEnd) {
            // The source shifts before setRangeBounds, while range.end still holds the old end:
            // 1000..4000 over source 0..3000, with the end dragged to 3500, gives sourceEnd 2500.
            if (hasSource) range.sourceEnd += end - range.end
            live.setRangeBounds(null, end)
        } else {
            // In the same way, a start dragged from 1000 to 1500 moves sourceStart from 0 to 500.
            if (hasSource) range.sourceStart += start - range.start
            live.setRangeBounds(start, null)
        }
        edited = true
    }

    // A trim from the clip's trim panel, recorded with the clip before it as the action's parent.
    fun trimEffect(effect: EditState, start: Long, end: Long, adjustEnd: Boolean) {
        // These are copies, not the live clip, so the before and after states survive later edits.
        val old = TrimAction(effect.copy())
        setEffectRange(effect, start, end, adjustEnd)
        refresh()
        recordAction(TrimAction(effect.copy()).also { it.parent = old })
    }

    fun removeEffects(ids: List<Int>): Boolean {
        // Cuts belong to refresh and are never removed here.
        val removed = effects.filter { it.identity in ids && it !is TransitionBean }
        removed.forEach { effect ->
            val action = RemoveAction(effect)
            // The index is read before the removal, so an undo can put the effect back in its
            // place.
            action.setIndex(effects.indexOf(effect))
            dropEffect(effect)
            // Each removal is its own history step, pushed directly, and the callback runs once
            // after all of them.
            history.push(action)
        }
        // When nothing matched there is no refresh and edited is left unchanged.
        if (removed.isEmpty()) return false
        edited = true
        refresh()
        actionCallback?.execute()
        return true
    }

    // True when the effect list differs from the one before the change.
    fun mergeEffectIds(ids: List<Int>, prev: List<Int>): Boolean {
        // The lists are compared as sets, so [1, 2] against [2, 1, 1] counts as no change.
        val changed = ids.toSet() != prev.toSet()
        if (changed) edited = true
        return changed
    }

    fun currentState(): EditSession = EditSession

    /**
     * Puts the clip at position from at position to (the others keep their order) and records it.
     */
    fun swapClips(from: Int, to: Int) {
        // Clips A, B, C with from 0 and to 2 become B, C, A; the undo places from 2 to 0 and gives
        // A, B, C back.
        placeClip(from, to)
        recordAction(SwapAction().apply { leftIndices = listOf(from); rightIndices = listOf(to) })
    }

    private fun placeClip(from: Int, to: Int) {
        val clips = effects().filter { isClip(it) }.toMutableList()
        // from and to are clip positions from 0 to the clip count minus 1; any other value makes
        // the list throw.
        clips.add(to, clips.removeAt(from))
        layClips(clips)
        // The list holds the clips in this order too, so a delete's recorded index keeps its place.
        effects.removeAll(clips)
        effects.addAll(0, clips)
        refresh()
    }

    // Back-to-back in this order, one unit apart as when the edit was opened, so no gap is left.
    private fun layClips(clips: List<EditState>) {
        var next = 0L
        // Each clip starts one unit after the previous clip's end: after a clip ending at 2999 the
        // next starts at 3000.
        clips.forEach {
            it.moveDst(next)
            next = it.range.end + 1
        }
    }

    /**
     * Lays the clips back-to-back, one transition on each cut between them, and the theme over
     * the whole project.
     */
    fun refresh() = synchronized(transitions) {
        // Clips are sorted by start before they are laid, so their current timeline order is kept.
        val clips = effects.filter { isClip(it) }.sortedBy { it.range.start }
        layClips(clips)
        // There is one cut between each pair: 3 clips give 2 cuts, and 0 or 1 clip give none.
        val cuts = (clips.size - 1).coerceAtLeast(0)
        // Extra cuts come off the end of both lists and missing ones are appended, so existing
        // cuts keep their index and style.
        while (transitions.size > cuts) effects.remove(transitions.removeAt(transitions.size - 1))
        while (transitions.size < cuts) {
            val bean = TransitionBean()
            transitions.add(bean)
            effects.add(bean)
        }
        val cutTimes = ArrayList<Long>()
        transitions.forEachIndexed { index, bean ->
            val cut = clips[index + 1].range.start
            // A cut has zero length and sits at the start of the clip after it, so transition i is
            // at clips[i + 1].
            bean.range.start = cut
            bean.range.end = cut
            cutTimes.add(cut)
        }
        val duration = projectDuration()
        // The theme spans the whole project and is given every cut's time.
        theme.range = TimeRange(0L, duration, 0L, duration)
        theme.layoutTransitions(duration, ArrayList(transitions), cutTimes)
    }

    fun hasEdits(): Boolean = edited

    // Clips are not reordered under a running clock.
    fun isLocked(): Boolean = isPlaying

    // "0" is the built-in "none"; a type with no built-in gives no transition.
    private fun builtinStyle(styleType: String): Style? {
        val info = BuiltinTransitions.findTransition(styleType) ?: return null
        // A style that is missing is loaded again before use.
        if (info.style == null) BuiltinTransitions.reloadStyle(info)
        return info.style
    }

    fun setTransition(styleType: String) {
        val style = builtinStyle(styleType)
        // Every cut takes the same style, and the theme keeps it as well.
        synchronized(transitions) { transitions.forEach { it.style = style } }
        theme.transitionStyle = style
        edited = true
        refresh()
    }

    fun setEffectTransition(effect: TransitionBean, styleType: String, applyToAll: Boolean) {
        // Applying to all takes the same path as setTransition.
        if (applyToAll) {
            setTransition(styleType)
            return
        }
        val style = builtinStyle(styleType)
        // The cut in the list is found by identity; a copy with no match is changed itself.
        val live = findEffect(effect.identity) as? TransitionBean ?: effect
        live.style = style
        // The theme draws transitions only while its transition style is on.
        if (style != null) theme.transitionStyleEnabled = true
        edited = true
        refresh()
    }

    fun getOriginalVolume(): Int = originalAudioVolume

    // The clips' own sound.
    fun setOriginalVolume(volume: Int, target: GestureTarget? = null) {
        originalAudioVolume = volume
        // Only video clips carry a volume; image clips have no sound.
        effects.filterIsInstance<VideoEffectBean>().forEach { it.volume = volume }
        edited = true
        if (target != null) renderFrame(currentTime, target, true)
    }

    // The clips only: the exporter draws stickers and texts over them from the gesture layer.
    fun sourceParam(): EffectData = EffectData().apply { setEffects(effects().filter { isClip(it) }) }

    /**
     * Falls back to the default 16:9 while the theme has no ratio.
     */
    fun targetParam(): AspectRatio = theme.aspectRatio ?: AspectRatio.getDefault()

    /**
     * The first clip in start order whose range holds the time gives the frame; null when no clip
     * does.
     */
    fun getFrameAt(time: Long, target: GestureTarget?): Bitmap? =
        effects().firstOrNull { isClip(it) && it.containsTime(time) }?.getFrameAt(time, target)

    fun themeEffect(): ThemeEffect = theme

    fun setThemePlugin(plugin: IThemePlugin?) {
        // Passing the same plugin instance does nothing, so its music and styles are not rebuilt.
        if (plugin === theme.plugin) return
        // The old theme goes first, its music with it; the new plugin builds its own.
        theme.onFinish()
        // onFinish destroyed the old transition style, which cuts may still hold: they take the new one.
        synchronized(transitions) { transitions.forEach { if (it.style?.isRecycled == true) it.style = null } }
        theme.plugin = plugin
        edited = true
        // refresh lays the theme and the cuts out again with the new plugin in place.
        refresh()
    }

    /**
     * A theme without a plugin is never locked.
     */
    fun isThemeLocked(): Boolean = theme.plugin?.needBuy() == true

    // The theme is the only paid content a project holds.
    fun needsPremium(): Boolean = isThemeLocked()

    fun addPlayerListener(listener: PlayerListener) {
        // A listener is added only once; a second add is ignored.
        if (!playerListeners.contains(listener)) playerListeners.add(listener)
    }

    /**
     * Moves to time and renders it; with start, the clock runs from there.
     */
    fun play(time: Long = currentTime, target: GestureTarget? = null, start: Boolean = true) {
        if (target != null) gestureTarget = target
        // Read before pauseClock clears isPlaying, so a playback that was stopped here can still
        // switch the icon back.
        val wasPlaying = isPlaying
        // Stopping first saves the position and pauses the audio groups before the jump.
        pauseClock()
        // A time past a 5999 project end becomes 5999, and startClock then restarts playback from
        // 0.
        position = time.coerceIn(0L, projectDuration())
        if (start) startClock() else if (wasPlaying) playerListeners.forEach { it.showPlayIcon() }
        // Rendered with propertyChanged false, since only the time changed.
        renderFrame(position, gestureTarget, false)
    }

    fun pause(target: GestureTarget? = null) {
        // When already stopped there is nothing to do, and no frame is rendered.
        if (!isPlaying) return
        pauseClock()
        playerListeners.forEach { it.showPlayIcon() }
        if (target != null) renderFrame(position, target, false)
    }

    fun seekTo(time: Long, target: GestureTarget? = null, propertyChanged: Boolean = false) {
        val playing = isPlaying
        // A running clock is stopped and started again around the jump, so clockBase and the audio
        // follow the new position.
        if (playing) pauseClock()
        position = time.coerceIn(0L, projectDuration())
        if (playing) startClock()
        val view = target ?: gestureTarget
        if (view != null) renderFrame(position, view, propertyChanged)
    }

    private fun startClock() {
        val duration = projectDuration()
        // An empty project does not start, and isPlaying stays false.
        if (duration <= 0L) return
        // A finished project plays again from the start.
        if (position >= duration) position = 0L
        isPlaying = true
        // currentTime is uptime minus this value, so it equals position at this moment and then
        // runs on with the clock.
        clockBase = SystemClock.uptimeMillis() - position
        // The theme music loops: with an anchorTime of 30000 and position 45000 it starts at
        // 15000, and the floor of 1 keeps the modulo off zero. Other groups start at position.
        audioGroups().forEach { group ->
            val time = if (group === theme.music) position % group.anchorTime.coerceAtLeast(1L) else position
            group.play(group.sourcePositionAt(time), gestureTarget, true)
        }
        playerListeners.forEach { it.showPauseIcon() }
        // Removing the tick first leaves one chain, even when startClock runs while a tick is
        // already posted.
        handler.removeCallbacks(tick)
        handler.postDelayed(tick, TICK_MS)
    }

    private fun pauseClock() {
        if (!isPlaying) return
        // currentTime is read while isPlaying is still true, so it gives the clock's time; after
        // stopClock it would return the old position.
        position = currentTime
        stopClock()
    }

    private fun stopClock() {
        isPlaying = false
        handler.removeCallbacks(tick)
        // Every audio group, the theme music included, is paused in the last target.
        audioGroups().forEach { it.pause(gestureTarget) }
    }

    /**
     * The list's audio groups plus the theme music, which is kept outside the list.
     */
    private fun audioGroups(): List<EffectGroup> =
        effects.filterIsInstance<EffectGroup>() + listOfNotNull(theme.music)

    /**
     * Renders the frame at time: the clip under it, the theme (intro, outro, transitions, its
     * music) and every other effect, each deciding from its range what to show.
     */
    fun renderFrame(time: Long, target: GestureTarget?, propertyChanged: Boolean) {
        if (target != null) gestureTarget = target
        // The target gets the time before any effect is applied.
        target?.setTime(time)
        val all = effects()
        val clip = all.firstOrNull { isClip(it) && it.containsTime(time) }
        // Without a clip at this time the preview shows none, not the last one drawn.
        if (clip == null) (target?.getView(theme) as? EffectContainerLayout)?.setFrameBitmap(null)
        // The clip is applied first, then the theme, then every other effect in start order.
        clip?.apply(time, target, propertyChanged)
        theme.apply(time, target, propertyChanged)
        all.filter { !isClip(it) }.forEach { it.apply(time, target, propertyChanged) }
    }

    fun attachGesture(target: GestureTarget) {
        gestureTarget = target
        // The theme and every current effect are attached to the target; effects added later are
        // attached in restoreEffect.
        theme.attachView(target)
        effects.forEach { it.attachView(target) }
    }

    fun detachGesture(target: GestureTarget) {
        theme.detachView(target)
        effects.forEach { it.detachView(target) }
    }

    // The preview changes size, so the current frame is drawn again.
    fun setFullScreenMode(enabled: Boolean) {
        seekBarShown = enabled
        // Nothing is drawn while no target has been seen.
        gestureTarget?.let { renderFrame(currentTime, it, true) }
    }

    fun release() {
        // Stopping the clock pauses the audio before the listeners and the history are dropped.
        pauseClock()
        // Clears every callback posted on this handler, the tick included.
        handler.removeCallbacksAndMessages(null)
        effects.forEach { it.clearListeners() }
        theme.clearListeners()
        playerListeners.clear()
        history.clear()
        actionCallback = null
        gestureTarget = null
    }

    fun setActionCallback(callback: ActionHistory.Action) {
        actionCallback = callback
    }

    // The callback runs after each recorded action, so the undo/redo buttons follow the history.
    fun recordAction(action: BaseAction) {
        history.push(action)
        edited = true
        actionCallback?.execute()
    }

    fun canRevert(): Boolean = history.canUndo()

    fun canRestore(): Boolean = history.canRedo()

    fun revertEditor(context: Context, callback: ActionCallback) {
        // With nothing to undo there is no tip and no callback.
        val action = history.undo() ?: return
        val applied = applyStep(action, true)
        // An undo shows the action's title and a redo shows its hint.
        ActionTips.showTip(context, action.title)
        // The flags tell the callback whether the step was an undo or a redo.
        callback.onActionApplied(applied, true, false)
    }

    fun restoreEditor(context: Context, callback: ActionCallback) {
        val action = history.redo() ?: return
        val applied = applyStep(action, false)
        ActionTips.showTip(context, action.hint)
        callback.onActionApplied(applied, false, true)
    }

    /**
     * Does the part of an undo/redo step that belongs to the project and fills the values the
     * activity puts back: appliedValue / temps hold the old values on undo, the new ones on redo.
     * An action with a parent holds the new state and the parent the old one, so undo hands on
     * the parent.
     */
    private fun applyStep(action: BaseAction, undo: Boolean): BaseAction {
        // On undo, payload and list actions hand back their old values, adds and removes are
        // reversed, a swap is placed back, and a trim copies the parent's clip onto the live one;
        // a redo does the opposite.
        when (action) {
            is PayloadAction -> action.appliedValue = if (undo) action.oldValue else action.newValue
            is MultiListAction -> action.temps = if (undo) action.inputs else action.outputs
            is AddAction -> action.target?.let { if (undo) dropEffect(it) else restoreEffect(it) }
            is RemoveAction -> action.target?.let { if (undo) restoreEffect(it, action.getIndex()) else dropEffect(it) }
            is SwapAction -> if (undo) placeClip(action.rightIndices[0], action.leftIndices[0])
                else placeClip(action.leftIndices[0], action.rightIndices[0])
            // The parent holds the clip before the trim.
            is TrimAction -> ((if (undo) action.parent else action) as? TargetAction)?.target?.let { findEffect(it.identity)?.copyFrom(it) }
        }
        // These three change the list or a clip's bounds, so the layout is redone; a swap has
        // already refreshed in placeClip.
        if (action is AddAction || action is RemoveAction || action is TrimAction) refresh()
        // An undo hands back the parent when there is one, since the parent holds the state before
        // the change.
        return if (undo) action.parent ?: action else action
    }

    private fun restoreEffect(effect: EditState, index: Int = effects.size) {
        // An effect already in the list is left alone, so adding it twice does nothing more.
        if (effects.any { it.identity == effect.identity }) return
        // Back at its recorded place a clip sorts before the one that took its start; removed cuts may shorten the list.
        effects.add(index.coerceAtMost(effects.size), effect)
        (effect as? EffectGroup)?.setApplied(true)
        // The effect is attached to the current target, so it shows without another attachGesture.
        gestureTarget?.let { effect.attachView(it) }
        edited = true
    }

    private fun dropEffect(effect: EditState) {
        // Every entry with that identity is removed, so passing a copy removes the live instance.
        val live = effects.filter { it.identity == effect.identity }
        effects.removeAll(live)
        live.forEach { removed ->
            (removed as? EffectGroup)?.let {
                // An audio group is paused and marked as not applied, so its sound stops.
                it.pause(gestureTarget)
                it.setApplied(false)
            }
            gestureTarget?.let { removed.detachView(it) }
        }
        // The session's current effect is cleared when it is this one, so it never points at a
        // removed effect.
        if (EditSession.currentEffect?.identity == effect.identity) EditSession.currentEffect = null
        edited = true
    }
}
