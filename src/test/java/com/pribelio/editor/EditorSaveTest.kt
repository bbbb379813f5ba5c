/*
 * Drives the video editor's save path under Robolectric. A tap on Save either shows the quality
 * dialog or, for a theme that needs buying and is not yet paid, starts the billing screen.
 * Choosing low quality exports an mp4 and starts the share screen, whose file_path extra names the
 * export. The tests wait with peekNextStartedActivity, which leaves the started intent queued, and
 * then take it with nextStartedActivity. Two tests decode the exported file into a bitmap under
 * native graphics and read the colours of chosen pixels to check the frame's layout.
 */
package com.pribelio.editor

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import com.pribelio.R
import com.pribelio.function.AspectRatio
import com.pribelio.function.billing.BillingPrefs
import com.pribelio.plugins.theme.AudioStyle
import com.pribelio.plugins.theme.IThemePlugin
import com.pribelio.testing.EditorFixture
import com.pribelio.testing.EditorFixture.click
import com.pribelio.testing.EditorFixture.clickId
import com.pribelio.testing.EditorFixture.row
import com.pribelio.ui.BillingActivity
import com.pribelio.ui.InterstitialGate
import com.pribelio.ui.ItemViewHolder
import com.pribelio.ui.ShareActivity
import com.pribelio.ui.VideoEditorActivity
import com.pribelio.ui.dialog.SaveDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class EditorSaveTest {

    @Test
    fun qualityExportsMp4ThenShareOpens() {
        val editor = EditorFixture.open(listOf(EditorFixture.photo(), EditorFixture.photo()))
        clickId(editor, R.id.save)
        val dialog = ShadowDialog.getLatestDialog() as SaveDialog
        assertTrue(dialog.isShowing)

        dialog.findViewById<View>(R.id.quality_low).performClick()
        // settle gets a 10_000 bound and a condition on the started-intent queue; peek leaves the
        // intent there, so the next line can still take it.
        EditorFixture.settle(10_000) { shadowOf(editor).peekNextStartedActivity() != null }
        val share = shadowOf(editor).nextStartedActivity
        assertEquals(ShareActivity::class.java.name, share.component!!.className)
        // The interstitial gate was asked before the export: its answer is the share flag.
        assertEquals(InterstitialGate.Builder().addId(1).canShow(editor), share.getBooleanExtra("share", false))
        val video = File(share.getStringExtra("file_path")!!)
        // Both the .mp4 name and a non-zero length are required, so an empty file written under
        // the right name still fails.
        assertTrue(video.name.endsWith(".mp4") && video.length() > 0)
    }

    /** A theme that needs buying sends an unpaid save to billing; a purchase lets it through. */
    @Test
    fun premiumThemeOpensBillingUnlessPurchased() {
        val editor = EditorFixture.open(listOf(EditorFixture.photo()))
        // A dynamic proxy takes the place of a theme plugin: each call answers by its method's
        // return type, so the editor can read the plugin with no real implementation behind it.
        EditorFixture.manager(editor).themeEffect().plugin = Proxy.newProxyInstance(
            IThemePlugin::class.java.classLoader, arrayOf(IThemePlugin::class.java)
        ) { _, method, _ ->
            when (method.returnType) {
                // Among the boolean methods, only needBuy answers true, so the theme reads as
                // needing a purchase and every other flag reads false.
                java.lang.Boolean.TYPE -> method.name == "needBuy"
                Integer.TYPE -> 0
                java.lang.Long.TYPE -> 0L
                java.lang.Float.TYPE -> 0f
                String::class.java -> "premium theme"
                AudioStyle::class.java -> AudioStyle()
                else -> null
            }
        } as IThemePlugin

        clickId(editor, R.id.save)
        assertEquals(BillingActivity::class.java.name, shadowOf(editor).nextStartedActivity.component!!.className)
        // A null latest dialog counts as not showing, so this check holds whether no dialog was
        // made or one was made and is hidden.
        assertFalse(ShadowDialog.getLatestDialog()?.isShowing ?: false)

        // The purchased flag is set through BillingPrefs, outside the editor, and the same
        // unchanged theme must now reach the dialog.
        BillingPrefs.setPurchased(true)
        clickId(editor, R.id.save)
        assertTrue(ShadowDialog.getLatestDialog() is SaveDialog)
        // No activity is queued, so the paid save did not also start billing.
        assertEquals(null, shadowOf(editor).nextStartedActivity)
    }

    // Saves at low quality from the dialog; the exported file's first frame.
    private fun exportFirstFrame(editor: VideoEditorActivity): Bitmap {
        clickId(editor, R.id.save)
        (ShadowDialog.getLatestDialog() as SaveDialog).findViewById<View>(R.id.quality_low).performClick()
        EditorFixture.settle(10_000) { shadowOf(editor).peekNextStartedActivity() != null }
        // The share intent's file_path is decoded straight into a bitmap; nextStartedActivity also
        // removes that intent from the queue.
        return BitmapFactory.decodeFile(shadowOf(editor).nextStartedActivity.getStringExtra("file_path"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun exportedSizeFollowsTheChosenRatio() {
        val editor = EditorFixture.open(listOf(EditorFixture.photo()))
        click(editor, R.string.video_edit_bottom_item_format)
        // The format row is searched for the item whose AspectRatio value is "1:1"; first throws
        // if the row has no such item.
        row(editor).first { ((it.tag as ItemViewHolder).tag as AspectRatio).value == "1:1" }.performClick()
        val frame = exportFirstFrame(editor)
        assertEquals(frame.width, frame.height)
        // Frame mode fits the 4:3 photo as the preview does: its sides stay, with bars above and below.
        assertTrue(Color.blue(frame.getPixel(2, frame.height / 2)) > 150)
        // The top-centre pixel, two rows down, falls in a bar, where blue must stay under 50.
        assertTrue(Color.blue(frame.getPixel(frame.width / 2, 2)) < 50)
    }

    // A sticker at the play head is drawn over the clip: the frame's top edge (the fitted photo's) is the photo's blue,
    // not the sticker's.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun exportedFrameUnderAStickerIsTheClip() {
        val editor = EditorFixture.open(listOf(EditorFixture.photo()))
        click(editor, R.string.video_edit_bottom_item_sticker)
        editor.findViewById<ViewGroup>(R.id.bottom_fun_second_layout).getChildAt(0).performClick()
        val corner = exportFirstFrame(editor).let { it.getPixel(it.width / 2, 2) }
        // Both channels are tested, so a pixel that is simply bright in every channel does not
        // pass.
        assertTrue(Color.blue(corner) > 150 && Color.red(corner) < 100)
    }
}
