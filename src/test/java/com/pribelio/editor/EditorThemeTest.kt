/*
 * Drives the Theme panel against a LocalBackend that each test starts in @Before and stops in
 * @After. A row item tagged with the OnlineItem id theme_demo downloads on a tap and applies the
 * plugin class named in DEMO. Tapping it again opens the theme's edit tabs. The tests read
 * outcomes from the manager's theme effect (its plugin, head, tail flag and transition style) and
 * from the TransitionBeans on the main track. One test races taps against the download, and
 * another stops the back end so the download fails.
 */
package com.pribelio.editor

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.pribelio.R
import com.pribelio.backend.LocalBackend
import com.pribelio.function.editor.core.TransitionBean
import com.pribelio.function.online.OnlineItem
import com.pribelio.plugins.theme.AudioStyle
import com.pribelio.plugins.theme.IDynamicTextBean
import com.pribelio.testing.EditorFixture
import com.pribelio.testing.EditorFixture.manager
import com.pribelio.testing.EditorFixture.open
import com.pribelio.testing.EditorFixture.photo
import com.pribelio.testing.EditorFixture.settle
import com.pribelio.ui.VideoEditorActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class EditorThemeTest {
    private lateinit var backend: LocalBackend
    /**
     * Compared with the applied plugin's class name to tell when the demo theme is in place.
     */
    private val DEMO = "com.pribelio.theme.demo.DemoThemePlugin"

    @Before
    fun online() {
        backend = EditorUi.online()
    }

    @After
    fun stop() = backend.stop()

    // The served plugin downloads and applies on a tap; a second tap opens its edit tabs.
    private fun applyDemoTheme(editor: VideoEditorActivity): View {
        EditorFixture.click(editor, R.string.video_edit_bottom_item_theme)
        // The as? cast gives null for rows without an OnlineItem tag, so those rows are skipped;
        // first throws if the demo item is absent.
        val item = EditorUi.row(editor).first { (it.tag as? OnlineItem)?.id == "theme_demo" }.rootView!!
        // performClick returns true only when a click listener ran, so a row without one fails
        // here.
        assertTrue(item.performClick())
        // settle covers both the download and the plugin load; the class-name check stays false
        // while the plugin is null.
        settle { manager(editor).themeEffect().plugin?.javaClass?.name == DEMO }
        return item
    }

    // Download + apply, then its edit tabs: intro text, outro switch, built-in transitions.
    @Test
    fun onlineThemeDownloadsAppliesAndEdits() {
        val editor = open(listOf(photo(), photo()))
        val item = applyDemoTheme(editor)
        assertNotNull(manager(editor).themeEffect().head)
        // The plugin's cut is the built-in white one ("1").
        assertEquals("1", manager(editor).themeEffect().transitionStyle?.styleType)

        assertTrue(item.performClick())
        // Idling lets the tab row fill before its texts are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(EditorUi.tabTexts(editor).containsAll(listOf("Intro", "Transition", "Outro", "Music")))

        // Intro: the text bar shows the plugin's title; confirming a new text in TextInputShade changes it.
        EditorUi.clickTab(editor, R.string.video_edit_bottom_theme_item_intro)
        assertEquals(View.VISIBLE, editor.findViewById<View>(R.id.bottom_bar_second_container).visibility)
        val text1 = editor.findViewById<TextView>(R.id.theme_text1)
        assertEquals("My Story", text1.text.toString())
        assertTrue(editor.findViewById<View>(R.id.theme_text_edit1).performClick())
        // The text shade is a window added through the window manager, not a child of the
        // activity's views. It is found in the shadow's view list as the one that holds an
        // edit_text.
        val shade = Shadow.extract<ShadowWindowManagerImpl>(editor.windowManager).views
            .first { it.findViewById<View>(R.id.edit_text) != null }
        shade.findViewById<EditText>(R.id.edit_text).setText("Our trip")
        assertTrue(shade.findViewById<View>(R.id.confirm).performClick())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Our trip", text1.text.toString())
        // The confirmed text must reach both the bar and the first entry of the head's dynamic
        // text bean.
        assertEquals("Our trip", (manager(editor).themeEffect().head?.textBean as IDynamicTextBean).texts?.get(0))

        // Outro (no text in this theme): its switch turns the outro off and on.
        EditorUi.clickTab(editor, R.string.video_edit_bottom_item_back)
        EditorUi.clickTab(editor, R.string.video_edit_bottom_theme_item_outro)
        // The flag is read first, so the check holds whichever way the theme starts.
        val enabled = manager(editor).themeEffect().tailEnabled
        EditorFixture.clickId(editor, R.id.switch_view)
        assertEquals(!enabled, manager(editor).themeEffect().tailEnabled)

        // Transition: the three built-in cuts; "Black" (type "2") goes to every cut between the clips.
        EditorUi.clickTab(editor, R.string.video_edit_bottom_item_back)
        EditorUi.clickTab(editor, R.string.video_edit_bottom_theme_item_cut_to)
        assertEquals(listOf("None", "White", "Black"), EditorUi.rowTexts(editor))

        // Index 2 is "Black", per the row texts just checked.
        EditorUi.row(editor)[2].rootView!!.performClick()
        settle { manager(editor).themeEffect().transitionStyle?.styleType == "2" }
        val cuts = manager(editor).getMainTrack().effects.filterIsInstance<TransitionBean>()
        // all is true on an empty list, so isNotEmpty keeps the check from passing when there are
        // no cuts; two photos give at least one cut.
        assertTrue(cuts.isNotEmpty() && cuts.all { it.style?.styleType == "2" })
    }

    // The last tap wins, even while the tapped theme is still loading; undo and redo step through the choices.
    @Test
    fun latestThemeChoiceWinsAndIsUndoable() {
        val editor = open(listOf(photo()))
        val demo = applyDemoTheme(editor)
        // Row 0 is the original entry, which clears the theme.
        val original = EditorUi.row(editor)[0].rootView!!
        assertTrue(original.performClick())
        assertNull(manager(editor).themeEffect().plugin)
        // The demo and the original are tapped in quick succession, so the second tap can come
        // while the demo is still loading.
        assertTrue(demo.performClick())
        assertTrue(original.performClick())
        // About 400 ms of real time (20 sleeps of 20 ms, each followed by idling the main looper)
        // lets a pending load land if it were going to override the later choice.
        repeat(20) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        assertNull(manager(editor).themeEffect().plugin)

        assertTrue(demo.performClick())
        settle { manager(editor).themeEffect().plugin?.javaClass?.name == DEMO }
        // Undo returns to no theme and redo brings the demo back; each result is awaited through
        // settle.
        EditorFixture.clickId(editor, R.id.iv_revert)
        settle { manager(editor).themeEffect().plugin == null }
        EditorFixture.clickId(editor, R.id.iv_restore)
        settle { manager(editor).themeEffect().plugin?.javaClass?.name == DEMO }
    }

    // A download that fails (back end gone) puts the item back as it was, with no theme applied.
    @Test
    fun failedThemeDownloadRestoresTheItem() {
        val editor = open(listOf(photo()))
        EditorFixture.click(editor, R.string.video_edit_bottom_item_theme)
        val holder = EditorUi.row(editor).first { (it.tag as? OnlineItem)?.id == "theme_demo" }
        // Stopping the back end before the tap makes the download fail.
        backend.stop()
        assertTrue(holder.rootView!!.performClick())
        // The progress ring shows right after the tap, before the failure comes back.
        assertEquals(View.VISIBLE, holder.circleProgressBarContainer?.visibility)
        settle { holder.circleProgressBarContainer?.visibility == View.GONE }
        // The download view shows again, so the item is back in its not-downloaded state.
        assertEquals(View.VISIBLE, holder.downloadView?.visibility)
        assertNull(manager(editor).themeEffect().plugin)
    }

    // The downloaded theme's soundtrack is offered in the music list.
    @Test
    fun downloadedThemesMusicIsListed() {
        val editor = open(listOf(photo()))
        applyDemoTheme(editor)
        EditorUi.clickTab(editor, R.string.video_edit_bottom_item_back)
        EditorFixture.click(editor, R.string.video_edit_bottom_item_music)
        // After the theme is applied, the music row must hold at least one AudioStyle tag.
        assertTrue(EditorUi.row(editor).any { it.tag is AudioStyle })
    }
}
