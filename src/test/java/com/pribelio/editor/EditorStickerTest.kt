/*
 * Checks the editor's Sticker panel. The pack row under bottom_fun_layout holds one ItemViewHolder
 * per pack, and the second row lists the previews of the chosen pack. A tap on a preview adds a
 * StickerEditorBean, which becomes the gesture layout's current bean. The online test serves a
 * copy of stubs/backend-data from a LocalBackend and hides the pack's file so the first download
 * fails. It then puts the file back so the retry succeeds.
 */
package com.pribelio.editor

import android.view.View
import android.view.ViewGroup
import com.pribelio.R
import com.pribelio.backend.LocalBackend
import com.pribelio.function.editor.core.StickerEditorBean
import com.pribelio.function.online.OnlineConfigManager
import com.pribelio.shadows.ManifestProviders
import com.pribelio.testing.EditorFixture
import com.pribelio.testing.EditorFixture.click
import com.pribelio.ui.ItemViewHolder
import com.pribelio.ui.VideoEditorActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EditorStickerTest {
    /**
     * Set only by the online test; stop skips it when it is null.
     */
    private var backend: LocalBackend? = null

    @After
    fun stop() {
        backend?.stop()
    }

    private fun second(editor: VideoEditorActivity) = editor.findViewById<ViewGroup>(R.id.bottom_fun_second_layout)

    private fun packs(editor: VideoEditorActivity): List<ItemViewHolder> {
        val row = editor.findViewById<ViewGroup>(R.id.bottom_fun_layout)
        // Every child in the row must carry an ItemViewHolder tag, or the cast throws.
        return (0 until row.childCount).map { row.getChildAt(it).tag as ItemViewHolder }
    }

    // Tapping a preview puts that sticker at the play head and selects it.
    private fun addFirstPreview(editor: VideoEditorActivity) {
        second(editor).getChildAt(0).performClick()
        // The newest sticker is taken to be the last StickerEditorBean among the manager's
        // effects.
        val sticker = EditorFixture.manager(editor).getEffects().filterIsInstance<StickerEditorBean>().last()
        assertSame(sticker, VideoEditorActivity.getGestureLayout(editor).currentEditorBean)
    }

    @Test
    fun builtInPackPreviewAddsSticker() {
        val editor = EditorFixture.open(listOf(EditorFixture.photo()))
        click(editor, R.string.video_edit_bottom_item_sticker)
        assertTrue(packs(editor).isNotEmpty())
        assertEquals(View.VISIBLE, editor.findViewById<View>(R.id.bottom_bar_second_container).visibility)
        assertTrue(second(editor).childCount > 0)
        addFirstPreview(editor)
    }

    /** The online pack fails while the back end lacks its file; tapping it again retries and adds it. */
    @Test
    fun onlinePackRetriesAfterErrorThenShowsItsStickers() {
        val data = File(RuntimeEnvironment.getApplication().cacheDir, "backend")
        // Copying with overwrite into the app's cache dir gives each run the same data; the
        // relative stub path resolves against the working directory.
        File("stubs/backend-data").copyRecursively(data, overwrite = true)
        val pack = File(data, "files/sticker/basic_pack.apk")
        val held = File(data, "held.apk")
        // With the pack renamed away, the back end lacks its file, so the first download fails.
        pack.renameTo(held)
        backend = LocalBackend(data).start().also { it.pointApiUrls() }
        // refresh must return true before the editor opens, so the config already lists the online
        // pack when the panel reads it.
        assertTrue(OnlineConfigManager.getInstance().refresh())
        ManifestProviders.install()

        val editor = EditorFixture.open(listOf(EditorFixture.photo()))
        click(editor, R.string.video_edit_bottom_item_sticker)
        // single fails unless exactly one pack shows a download view, and that one is the online
        // pack.
        val online = packs(editor).single { it.downloadView?.visibility == View.VISIBLE }
        online.rootView!!.performClick()
        EditorFixture.settle { ShadowToast.getTextOfLatestToast() == editor.getString(R.string.download_error_tips) }
        assertEquals(View.VISIBLE, online.downloadView!!.visibility)

        // The file goes back in place, so the same tap now downloads.
        held.renameTo(pack)
        online.rootView!!.performClick()
        // The holder's tag changing to "sticker_basic" marks the finished download.
        EditorFixture.settle { online.tag == "sticker_basic" }
        assertEquals(View.GONE, online.downloadView!!.visibility)
        // Moved behind the built-in packs, selected, and its stickers are the previews.
        assertEquals(online, packs(editor)[VideoEditorActivity.getReadyPackCount(editor) - 1])
        assertEquals(3, second(editor).childCount)
        addFirstPreview(editor)
    }
}
