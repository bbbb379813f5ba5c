/*
 * Lists photos and videos from two sources, the MediaStore tables and a depth-limited walk of the
 * shared folders, merges them newest first on a background thread, and shows them in a grid. Taps
 * toggle entries in picked, capped by limit. The preview pager shows a snapshot of the picks and
 * starts a page's video only when that page is on screen. The launch extras decide how picking
 * ends: a result intent for a caller of startActivityForResult, or a TimedCache key handed to
 * VideoEditorActivity. Back first closes the preview, then on the entry screen goes on to
 * MainActivity.
 */
package com.pribelio.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.pribelio.R
import com.pribelio.app.Base2Activity
import com.pribelio.function.TimedCache
import com.pribelio.ui.bean.ThumbnailBean
import com.pribelio.utils.AppCleaner
import com.pribelio.utils.EffectTypeIds
import com.pribelio.utils.ExecutorProvider
import java.io.File
import java.util.Locale

/**
 * The media picker: lists the device's photos and videos, lets the user pick them (photos only in
 * MODE_PHOTO) and preview the picks, then hands them to the editor, or back to the editor that
 * asked for more clips.
 */
class AlbumActivity : Base2Activity(), View.OnClickListener, PreviewFragment.PreviewCallback {

    private lateinit var gridView: GridView
    private lateinit var emptyView: TextView
    private lateinit var previewButton: View
    private lateinit var pager: ViewPager

    /**
     * Replaced as a whole on the UI thread by loadMedia, so grid positions always index the same
     * list the adapter counts.
     */
    private val media = ArrayList<ThumbnailBean>()
    /**
     * The picks in tap order, which is the order that the preview and the result carry.
     */
    private val picked = ArrayList<ThumbnailBean>()
    private val adapter = MediaAdapter()

    private var mode = MODE_ALL
    private var funType = 0
    /**
     * 0 means no cap, because togglePick checks the cap only when limit > 0.
     */
    private var limit = 0
    /**
     * Set by the launch overload that uses startActivityForResult; the picks then go back in a
     * result intent.
     */
    private var forResult = false
    private var entry = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_album)
        // Missing extras fall back to all media, funType 0, no limit and a plain launch.
        mode = intent.getIntExtra(EXTRA_MODE, MODE_ALL)
        funType = intent.getIntExtra(EXTRA_FUN_TYPE, 0)
        limit = intent.getIntExtra(EXTRA_LIMIT, 0)
        forResult = intent.getBooleanExtra(EXTRA_FOR_RESULT, false)
        // Started without the flag (the billing screen going on from the splash), the album is the
        // app's entry screen, as when the splash opens it directly.
        entry = intent.getBooleanExtra(EXTRA_ENTRY, true)

        gridView = findViewById(R.id.album_grid)
        emptyView = findViewById(R.id.album_empty)
        previewButton = findViewById(R.id.album_preview)
        pager = findViewById(R.id.album_pager)
        gridView.adapter = adapter
        gridView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            togglePick(media[position])
        }
        previewButton.setOnClickListener(this)
        findViewById<View>(R.id.album_next).setOnClickListener(this)
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // Leaving a page pauses its video; the page now on screen waits for a tap on its
                // play control (the pager marks it visible only once the slide settles).
                pausePlayers()
            }
        })
        // Nothing is picked yet, so the preview button starts disabled.
        updateButtons()

        // Without READ_EXTERNAL_STORAGE, the grid waits for the permission answer, and loading
        // starts from onRequestPermissionsResult instead.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                REQUEST_READ_STORAGE)
        } else {
            loadMedia()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Listed either way: without the permission the list is simply empty.
        if (requestCode == REQUEST_READ_STORAGE) loadMedia()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.album_preview -> showPreview(true)
            R.id.album_next -> finishPick()
        }
    }

    /**
     * The preview pager is closed first; only when it is hidden does Back leave the screen.
     */
    override fun onBackPressed() {
        if (pager.visibility == View.VISIBLE) {
            showPreview(false)
        } else if (entry && !forResult) {
            // The album is the first screen after the splash, so Back goes on to the home screen.
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        } else {
            // setResult is not called on this path, so a caller of launch(activity, ...) receives
            // RESULT_CANCELED.
            super.onBackPressed()
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops any preview video while the screen is not in front.
        pausePlayers()
    }

    override fun onViewCreated() {
        // A page needs nothing once its view exists; its video starts in onPlayerReady when ready.
    }

    override fun onPlayerReady(fragment: PreviewFragment) {
        // Only the page on screen plays; a neighbour that gets ready early waits.
        if (fragment.userVisibleHint && pager.visibility == View.VISIBLE) {
            fragment.startPlayer()
        }
    }

    private fun loadMedia() {
        // Querying and scanning touch the disk and the content resolver, so they run on the
        // executor; only the list swap runs on the UI thread.
        ExecutorProvider.getExecutor().execute {
            val items = queryMedia()
            runOnUiThread {
                // A result that arrives after the activity has begun finishing is dropped instead
                // of touching its views.
                if (!isFinishing) {
                    media.clear()
                    media.addAll(items)
                    adapter.notifyDataSetChanged()
                    emptyView.visibility = if (media.isEmpty()) View.VISIBLE else View.GONE
                }
            }
        }
    }

    /**
     * Unpicking always works, but picking is refused at the cap: with limit 3 and three picks, a
     * fourth tap only shows the toast and changes nothing.
     */
    private fun togglePick(bean: ThumbnailBean) {
        if (picked.contains(bean)) {
            picked.remove(bean)
        } else if (limit > 0 && picked.size >= limit) {
            Toast.makeText(this, getString(R.string.album_pick_limit, limit), Toast.LENGTH_SHORT).show()
            return
        } else {
            picked.add(bean)
        }
        adapter.notifyDataSetChanged()
        updateButtons()
    }

    private fun updateButtons() {
        // Only the preview button follows the picks; finishPick does its own check for an empty
        // list.
        previewButton.isEnabled = picked.isNotEmpty()
    }

    private fun showPreview(show: Boolean) {
        // Calling with show true and no picks falls through and hides the pager instead.
        if (show && picked.isNotEmpty()) {
            // The pager gets a copy, so later changes to picked do not alter its pages.
            val pagerAdapter = ThumbnailPagerAdapter(supportFragmentManager, ArrayList(picked))
            pagerAdapter.setCallback(this)
            pager.adapter = pagerAdapter
            pager.visibility = View.VISIBLE
        } else {
            // Players are paused before their fragments go away with the adapter.
            pausePlayers()
            pager.visibility = View.GONE
            // Dropping the adapter removes the page fragments and their players.
            pager.adapter = null
        }
    }

    /**
     * Every PreviewFragment in the activity's fragment manager, which covers the pages the pager
     * has created.
     */
    private fun previewFragments(): List<PreviewFragment> =
        supportFragmentManager.fragments.filterIsInstance<PreviewFragment>()

    private fun pausePlayers() {
        previewFragments().forEach { it.pausePlayer() }
    }

    /**
     * The picks go back to the editor that asked for them, or into TimedCache for a new editor.
     */
    private fun finishPick() {
        if (picked.isEmpty()) {
            Toast.makeText(this, R.string.album_pick_none, Toast.LENGTH_SHORT).show()
            return
        }
        // A copy, so the result or the cache entry does not follow later edits of picked.
        val result = ArrayList(picked)
        if (forResult) {
            // The picks travel as a parcelable list under EXTRA_PICKED.
            setResult(Activity.RESULT_OK, Intent().putParcelableArrayListExtra(EXTRA_PICKED, result))
            finish()
            return
        }
        // nanoTime makes the key differ on each call; only the key goes in the intent, while the
        // list stays in TimedCache with PICK_CACHE_TTL_MS.
        val key = "album_pick_" + System.nanoTime()
        TimedCache.put(key, result, PICK_CACHE_TTL_MS)
        // The album is not finished here, so it stays below the editor.
        VideoEditorActivity.start(this, key, funType)
    }

    private fun queryMedia(): List<ThumbnailBean> {
        // Each entry pairs a timestamp in milliseconds with its bean, so store rows and scanned
        // files sort on one scale.
        val found = ArrayList<Pair<Long, ThumbnailBean>>()
        queryStore(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, found)
        // MODE_PHOTO skips the video table; accepts filters the image rows for photo mode.
        if (mode != MODE_PHOTO) queryStore(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, found)
        // The store's index lags behind new files (and may be missing), so the shared folders are
        // scanned too; a file found both ways is listed once.
        scanFolders(found)
        // Newest first; distinct keeps the first of equal beans, which is the one sorted earlier,
        // with the newer timestamp.
        return found.sortedByDescending { it.first }.map { it.second }.distinct()
    }

    @Suppress("DEPRECATION")
    private fun queryStore(uri: android.net.Uri, out: MutableList<Pair<Long, ThumbnailBean>>) {
        // Compares against the video table's URI to tell which projection was used.
        val video = uri == MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        // Only the video table has a duration column on every version.
        val projection = if (video) {
            arrayOf(MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.Video.VideoColumns.DURATION)
        } else {
            arrayOf(MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.DATE_MODIFIED)
        }
        // A failing query, such as one refused for a missing permission, counts as no rows.
        val cursor = try {
            contentResolver.query(uri, projection, null, null, null)
        } catch (e: RuntimeException) {
            null
        } ?: return
        cursor.use {
            while (it.moveToNext()) {
                val path = it.getString(0) ?: continue
                // The mime type is preferred; when it is null, the path's extension decides, so
                // "clip.mp4" maps to video.
                val type = typeOf(it.getString(1) ?: path) ?: continue
                if (!accepts(type)) continue
                // Column 3 exists only in the video projection, so image rows never read it.
                val duration = if (video && EffectTypeIds.isVideo(type)) it.getLong(3) else 0L
                // DATE_MODIFIED is in seconds; multiplying by 1000 puts it in milliseconds like
                // File.lastModified, so 5 becomes 5000.
                out.add(Pair(it.getLong(2) * 1000L, ThumbnailBean(path, type, duration)))
            }
        }
    }

    private fun scanFolders(out: MutableList<Pair<Long, ThumbnailBean>>) {
        val root = Environment.getExternalStorageDirectory() ?: return
        for (name in SCAN_FOLDERS) {
            scanDir(File(root, name), 0, out)
        }
    }

    /**
     * Depth counts folders below a shared folder: DCIM/a/b/c/x.jpg is listed because c is at depth
     * 3, but nothing under DCIM/a/b/c/d is, since depth 3 does not recurse.
     */
    private fun scanDir(dir: File, depth: Int, out: MutableList<Pair<Long, ThumbnailBean>>) {
        val files = dir.listFiles() ?: return
        for (file in files) {
            // Hidden files and folders, such as .thumbnails, are skipped.
            if (file.name.startsWith(".")) continue
            if (file.isDirectory) {
                if (depth < MAX_SCAN_DEPTH) scanDir(file, depth + 1, out)
                continue
            }
            val type = typeOf(file.name) ?: continue
            if (!accepts(type)) continue
            // Only videos are opened to read a duration; photos keep 0.
            val duration = if (EffectTypeIds.isVideo(type)) videoDuration(file.path) else 0L
            out.add(Pair(file.lastModified(), ThumbnailBean(file.path, type, duration)))
        }
    }

    /**
     * In MODE_ALL every typed item passes; in MODE_PHOTO only the types that EffectTypeIds counts
     * as images pass.
     */
    private fun accepts(type: Int): Boolean = mode != MODE_PHOTO || EffectTypeIds.isImage(type)

    private fun videoDuration(path: String): Long {
        val retriever = MediaMetadataRetriever()
        // A missing or non-numeric duration, or a file the retriever cannot open, gives 0.
        return try {
            retriever.setDataSource(path)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        } catch (e: RuntimeException) {
            0L
        } finally {
            try {
                // release runs on every path, so the retriever's native resources are freed.
                retriever.release()
            } catch (e: Exception) {
                // Nothing was opened.
            }
        }
    }

    /** The media type of a mime type or file name; null when it is neither photo nor video. */
    private fun typeOf(mimeOrName: String): Int? {
        // Locale.US keeps lowercasing independent of the device language, so "IMG.JPG" always
        // becomes "img.jpg".
        val text = mimeOrName.toLowerCase(Locale.US)
        // Text without a dot gives an empty extension, so a mime type is matched only by its
        // prefix.
        val ext = text.substringAfterLast('.', "")
        // GIF and WebP are tested before the generic image/ prefix, so "image/gif" gets the GIF
        // type rather than the photo type.
        return when {
            text == "image/gif" || ext == "gif" -> EffectTypeIds.EffectType.gifType()
            text == "image/webp" || ext == "webp" -> EffectTypeIds.EffectType.webpType()
            text.startsWith("image/") || ext in PHOTO_EXTENSIONS -> EffectTypeIds.EffectType.photoType()
            text.startsWith("video/") || ext in VIDEO_EXTENSIONS -> EffectTypeIds.EffectType.videoType()
            else -> null
        }
    }

    /** The grid: one square thumbnail per item, dimmed on a coloured frame when picked. */
    private inner class MediaAdapter : BaseAdapter() {
        override fun getCount(): Int = media.size

        override fun getItem(position: Int): Any = media[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Row height equals column width: a 1080 px wide grid gives 360 px rows. Before layout
            // the width is 0, and the height wraps instead.
            val size = (parent?.width ?: 0) / GRID_COLUMNS
            // A recycled view keeps its scale type and padding; 4 dp of padding is 12 px at
            // density 3.
            val imageView = convertView as? ImageView ?: ImageView(this@AlbumActivity).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                val pad = (4 * resources.displayMetrics.density).toInt()
                setPadding(pad, pad, pad, pad)
            }
            imageView.layoutParams = AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                if (size > 0) size else ViewGroup.LayoutParams.WRAP_CONTENT)
            val bean = media[position]
            // Selection, alpha and background are all reset on every bind, because a recycled view
            // may still carry a picked item's look.
            val isPicked = picked.contains(bean)
            imageView.isSelected = isPicked
            imageView.alpha = if (isPicked) 0.6f else 1f
            imageView.setBackgroundColor(if (isPicked) ContextCompat.getColor(this@AlbumActivity, R.color.album_picked) else Color.TRANSPARENT)
            AppCleaner.loadImage(bean.path, imageView)
            return imageView
        }
    }

    companion object AlbumLauncher {
        /** Photos and videos. */
        const val MODE_ALL = 1
        /** Photos only (the slideshow). */
        const val MODE_PHOTO = 2
        /** The result extra: ArrayList<ThumbnailBean>. */
        const val EXTRA_PICKED = "picked_data"

        private const val EXTRA_ENTRY = "entry"
        private const val EXTRA_MODE = "mode"
        private const val EXTRA_FUN_TYPE = "fun_type"
        private const val EXTRA_LIMIT = "limit"
        private const val EXTRA_FOR_RESULT = "for_result"
        private const val REQUEST_READ_STORAGE = 7
        private const val PICK_CACHE_TTL_MS = 60_000L
        /**
         * getView divides the grid's width by this to get the row height.
         */
        private const val GRID_COLUMNS = 3
        /**
         * The deepest folder level whose files are listed, counting from 0 at a shared folder.
         */
        private const val MAX_SCAN_DEPTH = 3
        private val SCAN_FOLDERS = arrayOf(Environment.DIRECTORY_DCIM, Environment.DIRECTORY_PICTURES,
            Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_DOWNLOADS)
        /**
         * No gif or webp here, because typeOf maps those to their own types first.
         */
        private val PHOTO_EXTENSIONS = setOf("jpg", "jpeg", "png", "bmp")
        private val VIDEO_EXTENSIONS = setOf("mp4", "3gp", "mkv", "webm", "mov")

        /** Opens the album as the entry screen (entry = true): Back then goes on to the home screen. */
        @JvmStatic
        fun launch(context: Context, from: String?, entry: Boolean) {
            start(context, from, entry, MODE_ALL, 0)
        }

        @JvmStatic
        fun start(context: Context, from: String?, entry: Boolean, mode: Int, funType: Int) {
            val intent = Intent(context, AlbumActivity::class.java)
            intent.putExtra(EXTRA_ENTRY, entry)
            intent.putExtra(EXTRA_MODE, mode)
            intent.putExtra(EXTRA_FUN_TYPE, funType)
            // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a context
            // that is not an Activity.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        /** Opens the album for a result of at most limit items (0 = no limit), under EXTRA_PICKED. */
        @JvmStatic
        fun launch(activity: Activity, from: String, limit: Int, requestCode: Int) {
            val intent = Intent(activity, AlbumActivity::class.java)
            // Sets entry to false and no mode, so Back simply returns RESULT_CANCELED and all
            // media are listed.
            intent.putExtra(EXTRA_ENTRY, false)
            intent.putExtra(EXTRA_LIMIT, limit)
            intent.putExtra(EXTRA_FOR_RESULT, true)
            activity.startActivityForResult(intent, requestCode)
        }
    }
}
