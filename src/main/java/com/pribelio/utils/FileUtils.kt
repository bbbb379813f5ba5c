/*
 * Derives file names from paths and URLs, and chooses a fresh file for each export.
 */
package com.pribelio.utils

import android.content.Context
import android.os.Environment
import com.pribelio.R
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object FileUtils {
    /** The export type of a video; other types are exported as images. */
    const val EXPORT_TYPE_VIDEO = 3

    /**
     * The last path segment of a URL or path, without its query or fragment.
     */
    @JvmStatic
    fun getFileName(url: String): String {
        // The query and fragment go first, then trailing slashes. So "dir/b.png?v=2#top" gives
        // "b.png", "a/b/" gives "b", and a string without a slash comes back whole.
        val path = url.substringBefore('#').substringBefore('?').trimEnd('/')
        return path.substringAfterLast('/')
    }

    @JvmStatic
    fun isFileExist(path: String?): Boolean {
        // True for directories as well as files.
        return !path.isNullOrEmpty() && File(path).exists()
    }

    /**
     * A new, not yet existing file for an export: videos (.mp4) go to the shared Movies folder so
     * the gallery finds them, temporary files to the cache. Null when the folder can't be made.
     */
    @JvmStatic
    fun getExportFile(context: Context, type: Int, temporary: Boolean): File? {
        val dir = if (temporary) {
            File(context.cacheDir, "export")
        } else {
            val folder = if (type == EXPORT_TYPE_VIDEO) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES
            File(Environment.getExternalStoragePublicDirectory(folder), context.getString(R.string.app_name))
        }
        // A failing mkdirs counts only when the folder still isn't there afterwards.
        if (!dir.isDirectory && !dir.mkdirs()) return null
        val ext = if (type == EXPORT_TYPE_VIDEO) "mp4" else "jpg"
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        var file = File(dir, "$stamp.$ext")
        var index = 1
        // Names are stamped to the second, and on a clash the loop tries stamp_1, stamp_2 and so
        // on. The file is only named here, not created.
        while (file.exists()) {
            file = File(dir, "${stamp}_$index.$ext")
            index++
        }
        return file
    }
}
