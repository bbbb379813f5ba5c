/*
 * Robolectric tests for ShareActivity and LocalMusicActivity. The share test follows a file from
 * ShareActivity.share through the system chooser and the share screen's home button back to
 * MainActivity, where that start counts one interstitial show. The music test registers a song
 * file with a duration, opens the picker for a result, and checks what a pick returns. home()
 * builds MainActivity from any intent, so it can rebuild the home screen from the intent the share
 * screen started.
 */
package com.pribelio.shell

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.*
import com.ads.core.interstitial.InterstitialBase
import com.pribelio.R
import com.pribelio.function.music.SongInfo
import com.pribelio.ui.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.io.File

/** The share and local music screens. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun home(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity {
        // Granted first, so the home screen requests no permission and nextStarted sees only the
        // screens' own intents.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    @Test
    fun shareOpensTheChooserAndHomeAsksTheInterstitialGate() {
        val editor = home()
        val movie = File(app.filesDir, "movie.mp4").apply { writeBytes(ByteArray(16)) }
        ShareActivity.share(editor, null, movie.path, true)
        val share = open<ShareActivity>(nextStarted()!!)
        // Opening the share screen starts the chooser by itself, so the chooser is the next
        // started intent.
        val chooser = nextStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The stream is the file: URI of the movie's path.
        assertEquals(Uri.fromFile(movie), send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))

        share.findViewById<View>(R.id.share_home).performClick()
        assertTrue(share.isFinishing)
        val back = nextStarted()!!
        assertEquals(MainActivity::class.java.name, back.component!!.className)
        // Zeroed before home is rebuilt from the intent, so exactly one show comes from that
        // start. It is zeroed again afterwards so later tests do not inherit the count.
        setInterstitialShows(0)
        home(back)
        assertEquals(1, InterstitialBase.getShowCount())
        setInterstitialShows(0)
    }

    @Test
    fun localMusicListsDeviceSongsAndReturnsThePick() {
        val song = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "tune.mp3")
        song.parentFile!!.mkdirs()
        song.writeBytes(ByteArray(16))
        // The file is 16 zero bytes; its 5000 ms duration comes only from this registered
        // metadata.
        ShadowMediaMetadataRetriever.addMetadata(song.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000")
        val host = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Request code 4 and a bundle with replace_effect_id 7 go in; the result must bring both
        // back.
        LocalMusicActivity.start(host, 4, Bundle().apply { putInt("replace_effect_id", 7) })
        val request = shadowOf(host).nextStartedActivityForResult
        assertEquals(4, request.requestCode)
        val music = open<LocalMusicActivity>(request.intent)
        val list = music.findViewById<ListView>(R.id.local_music_list)
        // Waits for the background scan to list exactly the one song.
        assertTrue(waitUntil { list.adapter.count == 1 })
        // Picking sets the result directly: data is the file URI, and EXTRA_PICK_DATA holds the
        // song's path and its 5000 ms duration.
        list.performItemClick(null, 0, 0)

        assertEquals(Activity.RESULT_OK, shadowOf(music).resultCode)
        val result = shadowOf(music).resultIntent
        assertEquals(Uri.fromFile(song), result.data)
        val picked = result.getParcelableExtra<SongInfo>(LocalMusicActivity.EXTRA_PICK_DATA)!!
        assertEquals(song.path to 5000L, picked.path to picked.duration)
        assertEquals(7, result.getBundleExtra(LocalMusicActivity.EXTRA_INFO)!!.getInt("replace_effect_id"))
    }
}
