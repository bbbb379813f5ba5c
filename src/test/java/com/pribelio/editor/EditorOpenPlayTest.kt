/*
 * Opens the editor with different fun types and checks which bottom menu each one shows. It then
 * drives playback: the play button, main-looper time spent playing, a touch scrub on the strip,
 * running to the end, and the full-screen toggle. Time passes only as the paused main looper is
 * advanced with idleFor, so the play head follows those calls. The play button's state is checked
 * through the drawable resource its icon was created from.
 */
package com.pribelio.editor

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.pribelio.R
import com.pribelio.function.AspectRatio
import com.pribelio.function.editor.core.TransitionBean
import com.pribelio.testing.EditorFixture
import com.pribelio.testing.EditorFixture.open
import com.pribelio.testing.EditorFixture.photo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class EditorOpenPlayTest {

    // fun_type 0 opens the plain editor, 1 the music list, 2 the frame/crop menu with its ratios.
    @Test
    fun opensPerFunType() {
        // The second argument of open is the fun type.
        val plain = open(listOf(photo()), 0)
        // The main track holds one clip per photo; transitions between clips are not counted.
        assertEquals(1, EditorFixture.manager(plain).getMainTrack().effects.count { it !is TransitionBean })
        assertEquals(listOf("Theme", "Music", "Size", "Text", "Sticker", "Trim"), EditorUi.rowTexts(plain))

        val music = open(listOf(photo()), 1)
        // With fun type 1 the row starts with the Local entry of the music list.
        assertEquals(plain.getString(R.string.video_edit_bottom_item_music_local), EditorUi.rowTexts(music).first())

        val size = open(listOf(photo(), photo()), 2)
        assertTrue(EditorUi.tabTexts(size).containsAll(listOf("Frame", "Crop")))
        // Fun type 2 lists every aspect ratio label, in allRatios order.
        assertEquals(AspectRatio.allRatios().map { it.label }, EditorUi.rowTexts(size))
        assertEquals(5, EditorUi.rowTexts(size).size)
    }

    // Play/pause follow the button; a scrub on the strip seeks; the end rewinds; full screen hides the editing chrome and brings it back.
    @Test
    fun playPauseSeekAndFullScreen() {
        val editor = open(listOf(photo(), photo()), 0)
        val manager = EditorFixture.manager(editor)
        val play = editor.findViewById<android.widget.ImageView>(R.id.iv_play)

        EditorFixture.clickId(editor, R.id.iv_play)
        assertTrue(manager.isPlaying)
        assertEquals(R.drawable.icon_edit_pause, shadowOf(play.drawable).createdFromResId)
        // Advancing the looper by one second lets playback run; the check below allows 100 ms of
        // slack.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertTrue(manager.currentTime >= 900)
        EditorFixture.clickId(editor, R.id.iv_play)
        assertFalse(manager.isPlaying)
        assertEquals(R.drawable.icon_edit_play, shadowOf(play.drawable).createdFromResId)

        // Dragging the strip to the left moves the play head forward.
        val strip = editor.findViewById<View>(R.id.effect_edit)
        val before = manager.currentTime
        // The touch lands a quarter of the way down the strip, across its middle.
        val y = strip.height / 4f
        val x = strip.width / 2f
        val t = SystemClock.uptimeMillis()
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // Two moves of 60 px each to the left.
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x - 60, y, 0))
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x - 120, y, 0))
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x - 120, y, 0))
        assertTrue("seek from $before to ${manager.currentTime}", manager.currentTime > before)

        // Played to the end, the editor shows the play icon again and rewinds.
        EditorFixture.clickId(editor, R.id.iv_play)
        // Seven seconds of looper time runs the two-photo project to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7000))
        assertFalse(manager.isPlaying)
        assertEquals(R.drawable.icon_edit_play, shadowOf(play.drawable).createdFromResId)
        // At the end the play head returns to 0.
        assertEquals(0L, manager.currentTime)

        // The title bar, the function panel and the undo/redo bar are the chrome that full screen
        // hides.
        val chrome = listOf(R.id.title_panel, R.id.rl_function_container, R.id.revert_and_restore).map { editor.findViewById<View>(it) }
        EditorFixture.clickId(editor, R.id.iv_full_screen)
        assertTrue(chrome.all { it.visibility == View.GONE })
        // A second tap brings all three back.
        EditorFixture.clickId(editor, R.id.iv_full_screen)
        assertTrue(chrome.all { it.visibility == View.VISIBLE })
    }
}
