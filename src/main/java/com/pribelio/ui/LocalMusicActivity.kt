package com.pribelio.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.pribelio.R
import com.pribelio.app.Base2Activity
import com.pribelio.function.music.MusicRepository
import com.pribelio.function.music.SongInfo
import com.pribelio.function.music.TimeFormatter
import com.pribelio.utils.ExecutorProvider
import java.io.File

/**
 * Lists the songs MusicRepository finds on the device and returns the chosen one: "pick_data" is
 * the SongInfo, the data uri its file, and "extra_info" the extras the caller passed in.
 */
class LocalMusicActivity : Base2Activity() {
    private val songs = ArrayList<SongInfo>()
    private lateinit var adapter: ArrayAdapter<String>
    private lateinit var emptyView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_local_music)
        emptyView = findViewById(R.id.local_music_empty)
        val listView = findViewById<ListView>(R.id.local_music_list)
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, ArrayList<String>())
        listView.adapter = adapter
        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            pick(songs[position])
        }
        // The device scan reads storage, so it runs off the main thread.
        ExecutorProvider.getExecutor().execute {
            MusicRepository.refreshLocal(applicationContext)
            val found = ArrayList(MusicRepository.localItems)
            runOnUiThread {
                if (!isFinishing) show(found)
            }
        }
    }

    private fun show(found: List<SongInfo>) {
        songs.clear()
        songs.addAll(found)
        adapter.clear()
        adapter.addAll(found.map { song ->
            val title = song.title ?: File(song.path).name
            title + "  " + TimeFormatter.format(song.duration)
        })
        emptyView.visibility = if (songs.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun pick(song: SongInfo) {
        val data = Intent()
        data.data = Uri.fromFile(File(song.path))
        data.putExtra(EXTRA_PICK_DATA, song)
        intent.getBundleExtra(EXTRA_INFO)?.let { data.putExtra(EXTRA_INFO, it) }
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    companion object {
        const val EXTRA_PICK_DATA = "pick_data"
        const val EXTRA_INFO = "extra_info"

        /** Opens the list for a result; extras (e.g. "replace_effect_id") come back as "extra_info". */
        @JvmStatic
        fun start(activity: Activity, requestCode: Int, extras: Bundle?) {
            val intent = Intent(activity, LocalMusicActivity::class.java)
            extras?.let { intent.putExtra(EXTRA_INFO, it) }
            activity.startActivityForResult(intent, requestCode)
        }
    }
}
