/*
 * Turns an image source into a bitmap on the shared worker pool and hands it back to the view on
 * the main thread, with an LRU cache keyed by the source string in front of that work. Each view's
 * latest source is remembered so that only the newest request reaches it. A generation counter
 * lets release() discard loads that are still running.
 */
package com.pribelio.utils

import android.content.ComponentCallbacks2
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.support.annotation.DrawableRes
import android.util.LruCache
import android.widget.ImageView
import com.android.absbase.utils.HandlerUtils
import java.net.HttpURLConnection
import java.net.URL
import java.util.WeakHashMap

/**
 * Loads images into views off the main thread and keeps decoded bitmaps in one memory cache,
 * which the application empties on memory pressure and when it goes to the background.
 */
object AppCleaner {
    private const val DEFAULT_SIZE = 512
    private const val TIMEOUT_MS = 15000

    /**
     * The limit is one eighth of the heap in kilobytes, matching sizeOf, so a 256 MB heap allows
     * 32768 KB. Every entry counts as at least 1 KB.
     */
    private val cache: LruCache<String, Bitmap> =
        object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 8 / 1024).toInt()) {
            override fun sizeOf(key: String, value: Bitmap): Int = Math.max(1, value.byteCount / 1024)
        }

    // The last source asked for each view: a late result for an older request is dropped, so a
    // recycled view never shows the wrong image. Touched on the main thread only.
    private val requests = WeakHashMap<ImageView, String>()

    // Bumped by release(), so loads started before it are not put back into the emptied cache.
    @Volatile
    private var generation = 0

    @JvmStatic
    fun loadImage(path: String?, target: ImageView?) {
        loadImage(path, 0, target)
    }

    /**
     * Shows the placeholder (when not 0), then the image at url: a local file, a video's first
     * frame, or an http(s) address. A source that fails to load leaves the placeholder.
     */
    @JvmStatic
    fun loadImage(url: String?, @DrawableRes placeholder: Int, target: ImageView?) {
        if (target == null) return
        if (placeholder != 0) target.setImageResource(placeholder)
        if (url.isNullOrEmpty()) {
            requests.remove(target)
            return
        }
        // The key is the source alone, so a bitmap decoded for one view's size serves every later
        // view of that source.
        val cached = cache.get(url)
        if (cached != null) {
            requests.remove(target)
            target.setImageBitmap(cached)
            return
        }
        requests[target] = url
        // A view not yet laid out reports width 0, so its image is decoded for 512x512.
        val reqWidth = if (target.width > 0) target.width else DEFAULT_SIZE
        val reqHeight = if (target.height > 0) target.height else DEFAULT_SIZE
        val startGeneration = generation
        ExecutorProvider.getExecutor().execute {
            val bitmap = decode(url, reqWidth, reqHeight)
            HandlerUtils.MAIN.post {
                // A finished bitmap is cached even if the view has moved on, but it is shown only
                // where the view still waits for this source.
                if (bitmap != null && startGeneration == generation) {
                    cache.put(url, bitmap)
                    if (requests[target] == url) {
                        requests.remove(target)
                        target.setImageBitmap(bitmap)
                    }
                }
            }
        }
    }

    @JvmStatic
    fun onLowMemory() {
        cache.evictAll()
    }

    @JvmStatic
    fun onTrimMemory(level: Int) {
        // TRIM_MEMORY_MODERATE and above empties the cache, and levels from TRIM_MEMORY_BACKGROUND
        // up to it halve it. Lower levels, such as TRIM_MEMORY_UI_HIDDEN, keep the cache.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            cache.evictAll()
        } else if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
            cache.trimToSize(cache.size() / 2)
        }
    }

    /**
     * Drops every cached bitmap and pending result; called when the app goes to the background.
     */
    @JvmStatic
    fun release() {
        // The counter changes at once on the calling thread, while requests is cleared on the main
        // thread because only that thread touches it.
        generation++
        HandlerUtils.MAIN.post { requests.clear() }
        cache.evictAll()
    }

    private fun decode(url: String, reqWidth: Int, reqHeight: Int): Bitmap? {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return BitmapUtils.decodeFile(url.removePrefix("file://"), reqWidth, reqHeight)
        }
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            // A reply other than 200, or any exception, yields null, and finally disconnects on
            // every path, including this early return. The body is decoded at full size, without
            // sampling.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
            val bytes = connection.inputStream.use { it.readBytes() }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (e: Exception) {
            null
        } finally {
            connection?.disconnect()
        }
    }
}
