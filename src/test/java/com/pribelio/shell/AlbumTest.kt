/*
 * Robolectric tests that put one PNG and one fake 64-byte MP4 on external storage before each
 * test, then drive AlbumActivity through its grid, preview pager and next button. The helpers
 * listed, pick and preview wait for the background load, click grid items and return the first
 * preview page. nextStarted and open follow each started intent into a running activity. The tests
 * cover filtering by home tile and the hand-off through TimedCache, the pick limit when the album
 * runs for a result, and pausing a video when the pager swipes away from it.
 */
package com.pribelio.shell

import android.Manifest
import android.app.Activity
import android.media.MediaMetadataRetriever
import android.os.Environment
import android.os.SystemClock
import android.support.v4.view.ViewPager
import android.view.MotionEvent
import android.view.View
import android.widget.*
import com.pribelio.R
import com.pribelio.function.TimedCache
import com.pribelio.ui.*
import com.pribelio.ui.bean.ThumbnailBean
import com.pribelio.utils.EffectTypeIds
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.io.File

/** The album: list, pick, preview, hand to the editor or back as a result. */
@RunWith(RobolectricTestRunner::class)
class AlbumTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var photo: File
    private lateinit var video: File

    @Before
    fun putMedia() {
        // Both storage permissions are granted up front, so no test here covers the denied path.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val root = Environment.getExternalStorageDirectory()
        photo = writePng(File(root, "DCIM/Camera/photo.png"))
        // The 64 zero bytes are not a real MP4. Its 3000 ms duration comes only from the metadata
        // registered for its path on the next line, and forResultKeepsToTheLimitAndReturnsThePick
        // expects exactly 3000L.
        video = File(root, "Movies/clip.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(64)) }
        ShadowMediaMetadataRetriever.addMetadata(video.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000")
        // Newest first: the video, then the photo.
        photo.setLastModified(1_000_000L)
        // The values are 1,000,000 and 2,000,000 ms since the epoch; only their order matters. It
        // puts the video at grid position 0 and the photo at 1.
        video.setLastModified(2_000_000L)
    }

    private fun listed(album: AlbumActivity): List<ThumbnailBean> {
        val grid = album.findViewById<GridView>(R.id.album_grid)
        // The test fails if the background scan fills nothing within waitUntil's default of 10 s.
        // Items are then read from the adapter in grid order.
        assertTrue(waitUntil { grid.adapter.count > 0 })
        return (0 until grid.adapter.count).map { grid.adapter.getItem(it) as ThumbnailBean }
    }

    private fun pick(album: AlbumActivity, position: Int) {
        // No child view is passed, so only the grid's item-click listener runs, with the position
        // serving as both position and id.
        album.findViewById<GridView>(R.id.album_grid).performItemClick(null, position, position.toLong())
    }

    /** Opens the preview pager; its first page once created. */
    private fun preview(album: AlbumActivity): View {
        album.findViewById<View>(R.id.album_preview).performClick()
        // The preview fragment is created asynchronously, so the lambda looks up the fragment list
        // again on every poll until a PreviewFragment has a view.
        val page = { album.supportFragmentManager.fragments.firstOrNull { it is PreviewFragment }?.view }
        assertTrue(waitUntil { page() != null })
        return page()!!
    }

    @Test
    fun slideshowTileListsPhotosOnlyPreviewsAndHandsThePickToTheEditor() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.btn_fun_album).performClick()
        val album = open<AlbumActivity>(nextStarted()!!)
        // The album tile lists the photo only; the video written in putMedia is filtered out.
        assertEquals(listOf(photo.path), listed(album).map { it.path })

        // Next with nothing picked shows the pick-none toast instead of starting the editor.
        album.findViewById<View>(R.id.album_next).performClick()
        assertEquals(album.getString(R.string.album_pick_none), ShadowToast.getTextOfLatestToast())
        pick(album, 0)

        val pager = album.findViewById<ViewPager>(R.id.album_pager)
        val page = preview(album)
        assertEquals(View.VISIBLE, pager.visibility)
        assertEquals(View.VISIBLE, page.findViewById<ImageView>(R.id.id_iv_image).visibility)
        assertEquals(View.GONE, page.findViewById<ImageView>(R.id.id_iv_video_controller).visibility)
        // The first back press closes the preview and hides the pager; the album stays open.
        album.onBackPressed()
        assertEquals(View.GONE, pager.visibility)

        album.findViewById<View>(R.id.album_next).performClick()
        val editor = nextStarted()!!
        assertEquals(VideoEditorActivity::class.java.name, editor.component!!.className)
        assertEquals(0, editor.getIntExtra("fun_type", -1))
        // Only a key travels in the intent. TimedCache.take fetches the picked list stored under
        // that key.
        val key = editor.getStringExtra("pick_data_temp_storage_key")!!
        @Suppress("UNCHECKED_CAST")
        val handed = TimedCache.take(key) as ArrayList<ThumbnailBean>
        // The handed item keeps the photo's path and carries the photo type id.
        assertEquals(listOf(photo.path to EffectTypeIds.EffectType.photoType()), handed.map { it.path to it.type })

        // The music tile lists videos too, and its fun type reaches the editor.
        main.findViewById<View>(R.id.btn_fun_music).performClick()
        // The music tile's album lists both files, where the album tile listed only the photo.
        val all = open<AlbumActivity>(nextStarted()!!)
        assertEquals(2, listed(all).size)
        pick(all, 0)
        all.findViewById<View>(R.id.album_next).performClick()
        // The music tile sends fun_type 1, against 0 for the album tile above.
        assertEquals(1, nextStarted()!!.getIntExtra("fun_type", -1))
    }

    @Test
    fun forResultKeepsToTheLimitAndReturnsThePick() {
        val host = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        AlbumActivity.launch(host, "edit", 1, 9)
        val album = open<AlbumActivity>(shadowOf(host).nextStartedActivityForResult.intent)
        // Durations are 3000 for the video, from the registered metadata, and 0 for the photo.
        assertEquals(listOf(video.path to 3000L, photo.path to 0L), listed(album).map { it.path to it.duration })

        pick(album, 0)
        // The second pick is refused with the limit toast formatted with 1. As the result below
        // shows, only the video stays picked.
        pick(album, 1)
        assertEquals(album.getString(R.string.album_pick_limit, 1), ShadowToast.getTextOfLatestToast())

        // The picked video previews in a player.
        val page = preview(album)
        // A picked video previews through a VideoView set to the file's own path.
        assertEquals(video.path, shadowOf(page.findViewById<VideoView>(R.id.id_video_view)).videoPath)
        album.onBackPressed()

        album.findViewById<View>(R.id.album_next).performClick()
        // When the album runs for a result, next finishes it with RESULT_OK and returns the picks
        // under EXTRA_PICKED; it starts no editor.
        assertTrue(album.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(album).resultCode)
        val result = shadowOf(album).resultIntent.getParcelableArrayListExtra<ThumbnailBean>(AlbumActivity.EXTRA_PICKED)!!
        assertEquals(listOf(video.path), result.map { it.path })
    }

    /** A finger's swipe across the preview pager; the slide then settles. */
    private fun swipe(pager: ViewPager, fromX: Float, toX: Float) {
        // All events share down time t, and y stays at the pager's vertical middle.
        val t = SystemClock.uptimeMillis()
        val y = pager.height / 2f
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0))
        (1..10).forEach {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + it * 10L, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * it / 10, y, 0))
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, toX, y, 0))
        // Runs the fake clock for a second so the pager's settle scroll can finish.
        idle(1000)
    }

    // A swipe from the video page to the photo page starts no player: the video left behind is paused,
    // and coming back shows its play control.
    @Test
    fun swipeFromAVideoToAPhotoStartsNoPlayer() {
        // Started from the application context with MODE_ALL, so both files are listed. listed is
        // called here only to wait for the load.
        AlbumActivity.start(app, null, false, AlbumActivity.MODE_ALL, 0)
        val album = open<AlbumActivity>(nextStarted()!!)
        listed(album)
        pick(album, 0)
        // Both items are picked, so the pager holds the video page at 0 and the photo page at 1.
        pick(album, 1)
        val page = preview(album)
        val video = page.findViewById<VideoView>(R.id.id_video_view)
        val control = page.findViewById<View>(R.id.id_iv_video_controller)
        val pager = album.findViewById<ViewPager>(R.id.album_pager)
        // A swipe from 90% to 10% of the width moves forward one page, to index 1.
        swipe(pager, pager.width * 0.9f, pager.width * 0.1f)
        assertEquals(1, pager.currentItem)
        assertFalse(video.isPlaying)
        swipe(pager, pager.width * 0.1f, pager.width * 0.9f)
        assertEquals(0, pager.currentItem)
        // Back on page 0, the visible play control shows the video is waiting to be played again.
        assertEquals(View.VISIBLE, control.visibility)
    }
}
