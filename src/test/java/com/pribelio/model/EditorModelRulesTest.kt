/*
 * Checks the editor model's rules on a bare VideoEditorManager built from the application, with no
 * activity. A plain CustomGestureFrameLayout serves as the preview, and the callback ignores every
 * applied action. Clips come from ModelMedia.open, so only the model code runs. Each test sets up
 * state, calls one rule and compares exact numbers. Most of those numbers are the four ends of a
 * range as read by span().
 */
package com.pribelio.model

import android.os.Looper
import com.pribelio.function.AspectRatio
import com.pribelio.function.editor.VideoEditorManager
import com.pribelio.function.editor.action.ActionCallback
import com.pribelio.function.editor.action.BaseAction
import com.pribelio.function.editor.core.EditState
import com.pribelio.function.editor.core.EffectData
import com.pribelio.function.editor.core.EffectGroup
import com.pribelio.function.editor.core.ImageEffectBean
import com.pribelio.function.editor.core.OpacityEditorBean
import com.pribelio.function.editor.core.TimeRange
import com.pribelio.function.editor.core.TransitionBean
import com.pribelio.function.export.ExportResult
import com.pribelio.function.export.VideoExporter
import com.pribelio.function.music.SongInfo
import com.pribelio.testing.EditorFixture.photo
import com.pribelio.ui.dialog.SaveDialog
import com.pribelio.ui.widget.gesture.CustomGestureFrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The rules the editor's jobs rest on: ranges, music trim and undo, history, transitions, songs, export. */
@RunWith(RobolectricTestRunner::class)
class EditorModelRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = VideoEditorManager(app)
    private val preview = CustomGestureFrameLayout(app)
    private val ignore = object : ActionCallback {
        override fun onActionApplied(action: BaseAction?, undo: Boolean, redo: Boolean) {}
    }

    /**
     * The order is start, end, sourceStart, sourceEnd, so a single list compare checks both the
     * timeline span and the source span.
     */
    private fun span(e: EditState) = listOf(e.range.start, e.range.end, e.range.sourceStart, e.range.sourceEnd)

    @Test
    fun moveAndTrimKeepTheOtherEnds() {
        val state = EditState().apply { range = TimeRange(1000, 3000, 0, 2000) }
        // moveDst keeps the length, so 1000..3000 becomes 4000..6000; the source span 0..2000 does
        // not change.
        state.moveDst(4000)
        assertEquals(listOf(4000L, 6000L, 0L, 2000L), span(state))
        // A null bound is left as it is, and setting only one end on a bare state does not touch
        // the source.
        state.setRangeBounds(4500, null)
        assertEquals(listOf(4500L, 6000L, 0L, 2000L), span(state))
        state.setRangeBounds(null, 5000)
        assertEquals(listOf(4500L, 5000L, 0L, 2000L), span(state))

        // Through the manager a clip's trim moves its source with it.
        ModelMedia.open(manager, photo())
        val clip = manager.getMainTrack().effects.single()
        manager.setEffectRange(clip, 0, 2500, true)
        // The clip is first trimmed to end at 2500, then its start moves from 0 to 500. Through
        // the manager the source start follows to 500, unlike setRangeBounds on a bare state.
        manager.setEffectRange(clip, 500, 2500, false)
        assertEquals(listOf(500L, 2500L, 500L, 2500L), span(clip))
    }

    @Test
    fun musicTrimAndReplaceUndoRestore() {
        ModelMedia.open(manager, photo())
        val first = SongInfo.CREATOR.fromPath(ModelMedia.song("one", 4000))!!
        val group = EffectGroup.create(first, 1000, false)
        manager.addAudioEffect(group)
        // A snapshot taken before the trim, for copyFrom to put back later.
        val before = group.copy()
        // Moving the start from 1000 to 1500 moves the source start by the same 500; the end stays
        // 5000 and the source end stays 4000.
        manager.setEffectRange(group, 1500, 5000, false)
        assertEquals(listOf(1500L, 5000L, 500L, 4000L), span(group))
        // Timeline 1700 is 200 past the start at 1500, and the source starts at 500, so the source
        // position is 700.
        assertEquals(700L, group.sourcePositionAt(1700))

        // A new song starts untrimmed at the same place; copyFrom puts the old one back.
        group.setSongInfo(SongInfo.CREATOR.fromPath(ModelMedia.song("two", 2000))!!)
        // The 2000 ms song keeps the start at 1500 with an untrimmed source 0..2000, so the end
        // becomes 3500.
        assertEquals(listOf(1500L, 3500L, 0L, 2000L), span(group))
        group.copyFrom(before)
        assertEquals(listOf(1000L, 5000L, 0L, 4000L), span(group))
        assertEquals(first.path, group.getMusicTrack().song.path)
    }

    @Test
    fun historyRemovesRestoresAndDropsRedoBranch() {
        ModelMedia.open(manager, photo(), photo())
        val second = manager.getMainTrack().effects.filterIsInstance<ImageEffectBean>().last()
        // Removing the second clip leaves one 3000 ms clip and drops the transition at its cut.
        assertTrue(manager.removeEffects(listOf(second.identity)))
        assertEquals(3000L, manager.timeline.duration)
        assertTrue(manager.getMainTrack().effects.none { it is TransitionBean })
        // Undo puts the clip back in place together with its transition, so the duration returns
        // to 6001.
        manager.revertEditor(app, ignore)
        assertEquals(6001L, manager.timeline.duration)
        assertEquals(1, manager.getMainTrack().effects.count { it is TransitionBean })

        // A new action after an undo drops what could have been redone.
        manager.addEffect(OpacityEditorBean.create("x", 0))
        manager.revertEditor(app, ignore)
        assertTrue(manager.canRestore())
        manager.addEffect(OpacityEditorBean.create("y", 0))
        assertFalse(manager.canRestore())

        assertTrue(manager.mergeEffectIds(listOf(1, 2), listOf(1)))
        assertFalse(manager.mergeEffectIds(listOf(2, 1), listOf(1, 2)))
    }

    @Test
    fun builtinTransitionOnEveryCut() {
        ModelMedia.open(manager, photo(), photo(), photo())
        val theme = manager.themeEffect()
        // Three clips make two cuts, and each cut gets the built-in style "1" with its bean
        // loaded.
        manager.setTransition("1")
        val cuts = manager.getMainTrack().effects.filterIsInstance<TransitionBean>()
        assertEquals(2, cuts.size)
        assertTrue(cuts.all { it.style?.styleType == "1" && it.style?.bean != null })
        assertTrue(theme.collectActiveBeans(cuts[1].range.start).isNotEmpty())
        manager.setTransition("0")
        // After setTransition("0") the theme reports nothing active at the cut where it reported a
        // bean before.
        assertTrue(theme.collectActiveBeans(cuts[1].range.start).isEmpty())
    }

    @Test
    fun themeRatioAndLoopingMusic() {
        ModelMedia.open(manager, photo(), photo())
        manager.setThemePlugin(TestTheme(paid = false, music = ModelMedia.song("loop", 2000)))
        assertEquals(0, manager.themeEffect().ratioCode)
        val music = manager.themeEffect().music!!
        // The theme's 2 s song loops over the 6 s project: at 2.5 s it plays from 0.5 s.
        manager.play(2500, preview, true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // The range 500..700 covers the 100 ms the clock moved past 2500, which falls at 500 in
        // the 2000 ms loop.
        manager.renderFrame(manager.currentTime, preview, false)
        assertTrue(music.getMusicTrack().isPlaying())
        assertTrue(music.getMusicTrack().currentPosition() in 500L..700L)
        manager.pause(preview)
    }

    @Test
    fun songFromPath() {
        // A file that does not exist gives null, not a SongInfo.
        assertNull(SongInfo.CREATOR.fromPath(File(app.cacheDir, "missing.mp3").path))
        // A file the platform reads no length from can't be placed.
        val silent = File(app.cacheDir, "silent.mp3").apply { writeBytes(ByteArray(4)) }
        assertNull(SongInfo.CREATOR.fromPath(silent.path))
        val song = SongInfo.CREATOR.fromPath(ModelMedia.song("named", 3000))!!
        assertEquals(3000L, song.duration)
        // Only a duration was registered for this file, and the title the test expects is the file
        // name without .mp3.
        assertEquals("named", song.title)
    }

    @Test
    fun exportRules() {
        val out = File(app.cacheDir, "empty.mp4")
        var result: ExportResult? = null
        // Empty EffectData and a null preview: the test expects a failure and no output file.
        VideoExporter.export(null, EffectData(), AspectRatio.getDefault(), null, out.path, SaveDialog.Quality.LOW,
            object : VideoExporter.Listener {
                override fun onStart() {}
                override fun onFinish(r: ExportResult) { result = r }
            })
        assertEquals(ExportResult.CODE_FAILED, result!!.code)
        assertFalse(out.exists())
        val portrait = AspectRatio.allRatios().first { it.value == "9:16" }
        // The expected pixel sizes for two ratio and quality pairs, given as width to height.
        assertEquals(480 to 852, VideoExporter.outputSize(portrait, SaveDialog.Quality.LOW))
        assertEquals(1280 to 720, VideoExporter.outputSize(AspectRatio.getDefault(), SaveDialog.Quality.MEDIUM))
    }
}
