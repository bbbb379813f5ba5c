/*
 * Checks text editing in the editor. The test adds a text, changes its colour, opacity and font,
 * and then steps those changes back and forth with iv_revert and iv_restore. Each step opens a
 * panel by its bottom-bar label, acts on the row that panel fills, and reads the result from the
 * OpacityEditorBean the manager holds. The undo and redo buttons show 0.2 alpha when they have
 * nothing to step and 1 otherwise. Opacity is set by synthetic touches on the CircleSeekBar, and
 * one test downloads a font from the served back end.
 */
package com.pribelio.editor

import android.graphics.Typeface
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.TextView
import com.pribelio.R
import com.pribelio.function.editor.core.OpacityEditorBean
import com.pribelio.testing.EditorFixture
import com.pribelio.testing.EditorFixture.click
import com.pribelio.testing.EditorFixture.clickId
import com.pribelio.testing.EditorFixture.row
import com.pribelio.ui.VideoEditorActivity
import com.pribelio.ui.widget.CircleSeekBar
import com.pribelio.ui.widget.ColorView
import com.pribelio.ui.widget.FontView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EditorTextTest {

    private fun back(editor: VideoEditorActivity) = clickId(editor, R.id.bottom_tab_item_back)

    private fun drag(bar: CircleSeekBar, x: Float) {
        val t = SystemClock.uptimeMillis()
        // Down and up come at the same x, 50 ms apart, with y fixed at 5 inside the bar; no move
        // events fall between them.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5f, 0))
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 5f, 0))
        // Idling the main looper runs whatever the touch posted before the test reads the text's
        // values.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun textColourOpacityFontAndUndoRedo() {
        val editor = EditorFixture.open(listOf(EditorFixture.photo(), EditorFixture.photo()))
        val manager = EditorFixture.manager(editor)
        val gesture = VideoEditorActivity.getGestureLayout(editor)
        val revert = editor.findViewById<ImageView>(R.id.iv_revert)
        val restore = editor.findViewById<ImageView>(R.id.iv_restore)
        // There is nothing to undo yet, so the undo button starts at 0.2.
        assertEquals(0.2f, revert.alpha)

        // Text: a text effect at the play head, selected, with the text menu in the row.
        click(editor, R.string.video_edit_bottom_item_text)
        val text = manager.getEffects().filterIsInstance<OpacityEditorBean>().single()
        assertSame(text, gesture.currentEditorBean)
        assertEquals(1f, revert.alpha)

        // Colour: a swatch other than the text's own colour.
        click(editor, R.string.video_edit_bottom_item_font_color)
        val oldColor = text.color
        // The first swatch whose colour differs from the text's own is chosen, so the click is a
        // real change and undo has something to restore.
        val swatch = row(editor).filterIsInstance<ColorView>().first { it.getColor() != oldColor }
        swatch.performClick()
        assertEquals(swatch.getColor(), text.color)

        // Opacity: one drag to the middle of the bar is one change.
        back(editor)
        click(editor, R.string.video_edit_bottom_item_font_opacity)
        val bar = editor.findViewById<CircleSeekBar>(R.id.seekbar)
        // The bar may have no size yet; laying it out at 400 by 40 puts the middle at x = 200,
        // well inside it.
        if (bar.width < 100) bar.layout(0, 0, 400, 40)
        drag(bar, bar.width / 2f)
        val opacity = text.opacity
        // The progress at mid-bar must differ from the starting 100, or undo could not be told
        // apart from doing nothing.
        assertNotEquals(100, opacity)

        // Font: another system font.
        back(editor)
        click(editor, R.string.video_edit_bottom_item_font_font)
        // Only rows that hold a FontView are kept, and the chosen font is a system font whose name
        // differs from the text's.
        val font = row(editor).mapNotNull { it.findViewById<FontView>(R.id.font_view) }
            .first { it.getFontBean()!!.isSystemFont() && it.getFontBean()!!.fontName != text.fontName }
        font.performClick()
        assertEquals(font.getFontBean()!!.fontName, text.fontName)

        // Undo walks back font, opacity, colour, each with its tip; redo goes forward again.
        clickId(editor, R.id.iv_revert)
        // The first undo takes back the font, the latest change, and leaves an empty font name.
        assertEquals("", text.fontName)
        assertEquals(1f, restore.alpha)
        clickId(editor, R.id.iv_revert)
        assertEquals(100, text.opacity)
        // The undo tip is the opacity prefix string followed by the restored value, here 100.
        assertEquals(editor.getString(R.string.action_tips_prefix_opacity) + "100", ShadowToast.getTextOfLatestToast())
        clickId(editor, R.id.iv_revert)
        assertEquals(oldColor, text.color)
        // Redo replays the changes in the order they were made: colour, opacity, then font.
        clickId(editor, R.id.iv_restore)
        assertEquals(swatch.getColor(), text.color)
        clickId(editor, R.id.iv_restore)
        assertEquals(opacity, text.opacity)
        clickId(editor, R.id.iv_restore)
        assertEquals(font.getFontBean()!!.fontName, text.fontName)
        // With every change redone, redo has nothing left and drops back to 0.2.
        assertEquals(0.2f, restore.alpha)
    }

    // A reopened Opacity panel shows the value of the text just added and edited, not 100.
    @Test
    fun reopenedOpacityShowsTheTextsValue() {
        val editor = EditorFixture.open(listOf(EditorFixture.photo()))
        click(editor, R.string.video_edit_bottom_item_text)
        val text = EditorFixture.manager(editor).getEffects().filterIsInstance<OpacityEditorBean>().single()
        click(editor, R.string.video_edit_bottom_item_font_opacity)
        val bar = editor.findViewById<CircleSeekBar>(R.id.seekbar)
        if (bar.width < 100) bar.layout(0, 0, 400, 40)
        drag(bar, bar.width / 2f)
        back(editor)
        click(editor, R.string.video_edit_bottom_item_font_opacity)
        // After reopening, the bar's progress must equal the value the drag stored on the text.
        assertEquals(text.opacity, bar.getProgress())
    }

    // Undoing a font change restores the typeface before it; a downloaded font's file becomes the typeface.
    @Test
    fun downloadedFontReachesTheTextAndUndoRestoresTheTypeface() {
        // EditorUi.online returns the running back end, and the finally block stops it even when
        // an assertion fails.
        val backend = EditorUi.online()
        try {
            val editor = EditorFixture.open(listOf(EditorFixture.photo()))
            click(editor, R.string.video_edit_bottom_item_text)
            val text = EditorFixture.manager(editor).getEffects().filterIsInstance<OpacityEditorBean>().single()
            // The text's view on the preview is a TextView, and its typeface shows what each font
            // change did.
            val view = VideoEditorActivity.getGestureLayout(editor).getView(text) as TextView
            click(editor, R.string.video_edit_bottom_item_font_font)
            val fonts = row(editor).mapNotNull { it.findViewById<FontView>(R.id.font_view) }
            fonts.first { it.getFontBean()!!.fontName == "serif" }.performClick()
            clickId(editor, R.id.iv_revert)
            // After "serif" is undone, the view is back on Typeface.DEFAULT.
            assertEquals(Typeface.DEFAULT, view.typeface)
            val before = view.typeface
            fonts.first { !it.getFontBean()!!.isSystemFont() }.performClick()
            // The non-system font needs a download; a non-empty fontKey marks it as applied.
            EditorFixture.settle { text.fontKey.isNotEmpty() }
            assertNotEquals(before, view.typeface)
        } finally {
            backend.stop()
        }
    }
}
