/*
 * Drives VideoEditorManager through the activity that owns it. Each test opens VideoEditorActivity
 * on fixture photos, takes the manager the activity built, and uses the gesture container as the
 * preview. It also adds a listener that logs icon and end events and keeps the last progress time.
 * Playback and music run on the main looper, so tests move Robolectric's clock forward with idle()
 * and then check the time, the play state and the logged events. Other tests add, move and trim
 * effects, switch themes, undo and redo with toast tips, and export through VideoExporter, reading
 * the outcome from its listener.
 */
package com.pribelio.model

import android.os.Looper
import com.pribelio.function.editor.VideoEditorManager
import com.pribelio.function.editor.action.ActionType
import com.pribelio.function.editor.action.MultiListAction
import com.pribelio.function.editor.action.PayloadAction
import com.pribelio.function.editor.core.EffectGroup
import com.pribelio.function.editor.core.ImageEffectBean
import com.pribelio.function.editor.core.OpacityEditorBean
import com.pribelio.function.editor.core.TransitionBean
import com.pribelio.function.export.ExportResult
import com.pribelio.function.export.VideoExporter
import com.pribelio.function.music.SongInfo
import com.pribelio.function.player.callback.PlayerListener
import com.pribelio.R
import com.pribelio.testing.EditorFixture
import com.pribelio.testing.EditorFixture.photo
import com.pribelio.ui.VideoEditorActivity
import com.pribelio.ui.bean.ThumbnailBean
import com.pribelio.ui.dialog.SaveDialog
import com.pribelio.ui.widget.gesture.CustomGestureFrameLayout
import com.pribelio.ui.widget.gesture.EffectContainerLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * The editor's jobs through VideoEditorManager as VideoEditorActivity joins it: the editor is opened
 * as the album opens it, and the manager it built is driven with the activity as its listener, undo
 * callback and preview (render target). One more listener here records the clock's reports.
 */
@RunWith(RobolectricTestRunner::class)
class EditorManagerJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var editor: VideoEditorActivity
    private lateinit var manager: VideoEditorManager
    private lateinit var preview: CustomGestureFrameLayout
    /**
     * Filled only by the listener added in open(). Tests compare it with exact sequences, and
     * JUnit makes a new instance per test, so it starts empty each time.
     */
    private val events = ArrayList<String>()
    /**
     * Stays -1 until the first onPlayProgress, so a missing report fails the range check plainly.
     */
    private var lastProgress = -1L

    /**
     * Every test must call this first, because editor, manager and preview are lateinit and
     * reading them before assignment throws.
     */
    private fun open(vararg photos: ThumbnailBean) {
        editor = EditorFixture.open(photos.toList())
        manager = EditorFixture.manager(editor)
        preview = editor.findViewById(R.id.edit_gesture_container)
        manager.addPlayerListener(object : PlayerListener {
            override fun showPauseIcon() { events.add("pause-icon") }
            override fun showPlayIcon() { events.add("play-icon") }
            override fun onPlaybackEnded() { events.add("ended") }
            override fun onPlayProgress(current: Long, total: Long, requestSeekBar: Boolean) { lastProgress = current }
        })
    }

    /**
     * Moves the main looper's clock forward by ms and runs everything that comes due, which is
     * what advances playback here.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Passes a fresh ImageEffectBean to look up the preview's view for image clips; the cast fails
     * if that view is not an EffectContainerLayout.
     */
    private fun videoArea() = preview.getView(ImageEffectBean()) as EffectContainerLayout

    @Test
    fun opensWithClips() {
        open(photo(), photo())
        // Two 3000 ms clips laid one unit apart span 0..3000 and 3001..6001, so the timeline ends
        // at 6001 and the single transition starts at the cut, 3001.
        assertEquals(6001L, manager.timeline.duration)
        val main = manager.getMainTrack().effects
        assertEquals(2, main.count { it is ImageEffectBean })
        assertEquals(listOf(3001L), main.filterIsInstance<TransitionBean>().map { it.range.start })
        assertFalse(manager.canRevert())
        // Two clips are already used, so only MAX_CLIPS - 2 more may be picked.
        assertEquals(VideoEditorManager.MAX_CLIPS - 2, manager.pickLimit)
        manager.seekTo(0, preview, false)
        assertNotNull("the first clip is drawn into the preview", videoArea().frameBitmap)
    }

    @Test
    fun playsAndSeeks() {
        open(photo(), photo())
        manager.play(0, preview, true)
        idle(1000)
        assertTrue(manager.isPlaying)
        // The clock moved 1000 ms from 0; the range lets the last progress report trail that by up
        // to 100 ms.
        assertTrue("progress $lastProgress", lastProgress in 900L..1000L)
        // Only the pause icon is logged: starting play switches the button, and nothing has ended
        // yet.
        assertEquals(listOf("pause-icon"), events)

        manager.pause(preview)
        // Seeks outside the timeline are clamped, so -50 lands on 0 and 99_999 lands on the end,
        // 6001.
        manager.seekTo(-50, preview)
        assertEquals(0L, manager.currentTime)
        manager.seekTo(99_999, preview)
        assertEquals(6001L, manager.currentTime)

        // From 5000 only 1001 ms remain, so 1500 ms of clock runs past the end and playback stops
        // with an ended event.
        manager.play(5000, preview, true)
        idle(1500)
        assertFalse(manager.isPlaying)
        assertEquals("ended", events.last())
        // The activity goes back to the start.
        assertEquals(0L, manager.currentTime)
    }

    @Test
    fun addsAndMovesEffects() {
        open(photo(), photo())
        val text = OpacityEditorBean.create("hi", 1000)
        manager.addEffect(text)
        assertTrue(text in manager.getSubTrack().effects)
        // moveEffect keeps the length: the text added at 1000 is 3000 ms long, so moving it to
        // start at 2000 makes it end at 5000.
        manager.moveEffect(text, 2000, null)
        assertEquals(2000L to 5000L, text.range.start to text.range.end)
        manager.setEffectRange(text, 2000, 4000, true)
        assertEquals(2000L to 4000L, text.range.start to text.range.end)

        // A clip from the album goes after the last one, with a transition at the new cut.
        val clip = ImageEffectBean.create(photo(), 0L)
        // The new clip starts at 6002, one past the last clip's end at 6001, and its 3000 ms bring
        // the timeline to 9002, with a second transition at the new cut.
        manager.addEffect(clip)
        assertEquals(6002L, clip.range.start)
        assertEquals(9002L, manager.timeline.duration)
        assertEquals(2, manager.getMainTrack().effects.count { it is TransitionBean })
        assertTrue(manager.hasEdits())
    }

    @Test
    fun appliesTheme() {
        open(photo(), photo())
        // A paid theme with a 2000 ms song; the manager is expected to lock it, ask for premium
        // and switch the target ratio to 9:16.
        val paid = TestTheme(paid = true, music = ModelMedia.song("theme", 2000))
        manager.setThemePlugin(paid)
        val theme = manager.themeEffect()
        assertSame(paid, theme.plugin)
        assertTrue(manager.isThemeLocked() && manager.needsPremium())
        assertEquals("9:16", manager.targetParam().value)
        assertNotNull("the theme's music", theme.music)
        // 3001 is the cut between the two clips, where the theme's transition must be active.
        assertTrue("built-in transition at the cut", theme.collectActiveBeans(3001).isNotEmpty())

        // Another theme replaces it: the old one is torn down, the new one draws its transition.
        val free = TestTheme(paid = false)
        manager.setThemePlugin(free)
        // Replacing a plugin calls destroy() on the old one, which TestTheme records in destroyed.
        assertTrue(paid.destroyed)
        assertFalse(manager.isThemeLocked())
        // theme is still the object returned by themeEffect() above, and it now serves the new
        // plugin's transition at the same cut.
        assertTrue("transition after a switch", theme.collectActiveBeans(3001).isNotEmpty())

        manager.setThemePlugin(null)
        assertNull(theme.plugin)
        assertEquals("16:9", manager.targetParam().value)
    }

    @Test
    fun attachesMusicAndSetsVolumes() {
        open(photo(), photo())
        // fromPath gives null for a file without a readable length, so the !! fails the test right
        // here if the song was not registered.
        val song = SongInfo.CREATOR.fromPath(ModelMedia.song("song", 4000))!!
        manager.seekTo(2000, preview)
        // The group starts at currentTime, which is 2000 after the seek.
        val group = EffectGroup.create(song, manager.currentTime, false)
        manager.addAudioEffect(group)
        assertTrue(group in manager.audioTimeline.effects && group.isApplied)
        assertSame(group, manager.currentState().effectGroup())

        // The music follows the timeline: silent before its start, playing inside its range.
        manager.play(0, preview, true)
        assertFalse(group.getMusicTrack().isPlaying())
        idle(2600)
        // Playing from 0, the music stays silent until the clock passes its start at 2000. After
        // 2600 ms it has played about 600 ms, checked loosely as 300..900.
        assertTrue(group.getMusicTrack().isPlaying())
        assertTrue(group.getMusicTrack().currentPosition() in 300L..900L)
        manager.pause(preview)
        assertFalse(group.getMusicTrack().isPlaying())

        // The original sound's volume and the music group's volume are set separately, and each
        // reads back exactly what was set.
        manager.setOriginalVolume(60, preview)
        group.setVolume(64)
        assertEquals(60, manager.getOriginalVolume())
        assertEquals(64, group.getVolume())
    }

    @Test
    fun undoesAndRedoesWithTips() {
        open(photo())
        val text = OpacityEditorBean.create("hi", 0)
        manager.addEffect(text)
        assertTrue(manager.canRevert())
        // The activity acts as both context and undo callback. Undoing the add removes the text
        // and toasts the text prefix joined with the add suffix.
        manager.revertEditor(editor, editor)
        assertFalse(text in manager.timeline.effects)
        assertEquals(app.getString(R.string.action_tips_prefix_text) + app.getString(R.string.action_tips_suffix_add), ShadowToast.getTextOfLatestToast())
        manager.restoreEditor(editor, editor)
        assertTrue(text in manager.timeline.effects)

        // As the opacity bar records one drag, 50 -> 80; the activity puts back what it is handed.
        text.setOpacity(80)
        // The action carries both values: undo applies oldValue and redo applies newValue, and
        // each toast ends with the value just applied.
        manager.recordAction(PayloadAction(text).apply { type = ActionType.TYPE_OPACITY; oldValue = 50; newValue = 80 })
        manager.revertEditor(editor, editor)
        assertEquals(50, text.opacity)
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("50"))
        manager.restoreEditor(editor, editor)
        assertEquals(80, text.opacity)
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("80"))

        // As the volume bars record a drag of the original sound: 128 -> 60.
        manager.setOriginalVolume(60)
        // The inputs and outputs lists are read by position; here the first slot holds the
        // original sound's volume, 128 before the drag and 60 after.
        val volume = MultiListAction(null).apply {
            type = ActionType.TYPE_VOLUME_CHANGE
            inputs = arrayListOf<Any?>(128, null)
            outputs = arrayListOf<Any?>(60, null)
        }
        manager.recordAction(volume)
        manager.revertEditor(editor, editor)
        assertEquals(128, manager.getOriginalVolume())
        // After the undo the action has a title, and the toast shows exactly that title.
        assertFalse("volume tip", volume.title.isNullOrEmpty())
        assertEquals(volume.title, ShadowToast.getTextOfLatestToast())
        manager.restoreEditor(editor, editor)
        assertEquals(60, manager.getOriginalVolume())
        // All three actions were undone and then redone, so nothing is left to redo.
        assertFalse(manager.canRestore())
    }

    @Test
    fun exports() {
        open(photo())
        val out = File(app.cacheDir, "export/out.mp4")
        var result: ExportResult? = null
        val listener = object : VideoExporter.Listener {
            override fun onStart() {}
            override fun onFinish(r: ExportResult) { result = r }
        }
        // result is read right after this call, so the listener must be told before export
        // returns.
        VideoExporter.export(null, manager.sourceParam(), manager.targetParam(), preview, out.path, SaveDialog.Quality.LOW, listener)
        assertEquals(ExportResult.CODE_OK, result!!.code)
        assertEquals(out.absolutePath, result!!.path)
        assertTrue(out.length() > 0)

        // Cancelled once it started: no file is left.
        out.delete()
        VideoExporter.export(null, manager.sourceParam(), manager.targetParam(), preview, out.path, SaveDialog.Quality.LOW,
            object : VideoExporter.Listener by listener {
                override fun onStart() = VideoExporter.cancel()
            })
        // result now holds the cancelled run's outcome, replacing the first export's CODE_OK.
        assertEquals(ExportResult.CODE_CANCELLED, result!!.code)
        assertFalse(out.exists())
    }
}
