/*
 * Supplies songs from two sources: the device, read from MediaStore or else by scanning the Music
 * folder and cached until refreshLocal(), and the online music list. An online song's zip is
 * unpacked into a sibling folder, localPath plus _files, with every entry flattened to its bare
 * name. songPath, coverPath and isCached then pick files out of that folder by extension, taking
 * the alphabetically first match. download() holds back the caller's onFinish until unpacking has
 * produced at least one audio file.
 */
package com.pribelio.function.music

import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import com.android.absbase.AppContext
import com.pribelio.function.download.OnlineDownloader
import com.pribelio.function.online.OnlineDataManager
import com.pribelio.function.online.OnlineItem
import com.pribelio.function.online.listener.DownloadListener
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipInputStream

/**
 * The songs the music bar offers: the device's own, and the online list. An online song is
 * downloaded as a zip holding the audio file and its cover, unpacked next to the download.
 */
object MusicRepository {

    private val AUDIO_EXTENSIONS = setOf("mp3", "m4a", "aac", "wav", "ogg", "flac", "amr")
    private val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "webp")

    /**
     * Cached device songs: null until the first read, then replaced whole by each refreshLocal().
     */
    private var local: List<SongInfo>? = null

    // Read on first use; refreshLocal() reads the device again.
    val localItems: List<SongInfo>
        get() = local ?: refreshLocal(AppContext.getContext())

    // Keyed by item id, in the back end's order.
    val onlineItems: Map<String, OnlineItem>
        get() = OnlineDataManager.getInstance().musicList.associateByTo(LinkedHashMap()) { it.id }

    /**
     * MediaStore's songs; where it has none (no provider, or nothing indexed) the public Music
     * folder is scanned instead.
     */
    fun refreshLocal(context: Context): List<SongInfo> {
        // MediaStore comes first. The folder scan runs only when MediaStore gives nothing,
        // including when the query failed.
        var songs = queryMediaStore(context)
        if (songs.isEmpty()) {
            songs = scanFolder(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC))
        }
        local = songs
        return songs
    }

    /**
     * Both the audio file and the unpack folder must exist. When no audio file was unpacked, this
     * is true only if a file named after the item is there.
     */
    fun isCached(item: OnlineItem): Boolean = File(songPath(item)).isFile && unpackDir(item).isDirectory

    fun hasCover(item: OnlineItem): Boolean = coverPath(item) != null

    fun songPath(item: OnlineItem): String {
        // The alphabetically first audio file in the unpack folder. Without one, this is a path
        // named after the item inside that folder, which may not exist.
        return findFile(item, AUDIO_EXTENSIONS)?.absolutePath ?: File(unpackDir(item), item.name).absolutePath
    }

    fun coverPath(item: OnlineItem): String? = findFile(item, IMAGE_EXTENSIONS)?.absolutePath

    // The item's name is the title; the file gives the length.
    fun toSongInfo(item: OnlineItem): SongInfo? {
        // Null when the audio file is missing or has no readable length.
        val song = SongInfo.CREATOR.fromPath(songPath(item)) ?: return null
        return SongInfo(song.path, item.name, song.duration, coverPath(item))
    }

    /**
     * Downloads the item's zip and unpacks it before onFinish; a zip that can't be unpacked is
     * reported through onError.
     */
    fun download(item: OnlineItem, listener: DownloadListener) {
        // Progress and errors pass straight through; only onFinish is held back until the zip is
        // unpacked.
        OnlineDownloader.startDownload(item, object : DownloadListener {
            override fun onStart() = listener.onStart()

            override fun onProgress(progress: Int) = listener.onProgress(progress)

            override fun onFinish() {
                // unpack() runs synchronously on whatever thread the downloader calls onFinish on.
                if (unpack(item)) listener.onFinish() else listener.onError()
            }

            override fun onError() = listener.onError()
        })
    }

    /**
     * For a download saved at P, the unpacked files go to the sibling folder P_files.
     */
    private fun unpackDir(item: OnlineItem) = File(item.localPath + "_files")

    private fun findFile(item: OnlineItem, extensions: Set<String>): File? {
        // listFiles() is null when the folder is missing, which yields null here. Sorting by name
        // keeps the choice stable when several files match.
        return unpackDir(item).listFiles()
            ?.filter { it.isFile && it.extension.lowercase() in extensions }
            ?.minByOrNull { it.name }
    }

    private fun unpack(item: OnlineItem): Boolean {
        val dir = unpackDir(item)
        return try {
            dir.mkdirs()
            // Reads the downloaded zip entry by entry; use closes the stream even when an entry
            // fails.
            ZipInputStream(File(item.localPath).inputStream().buffered()).use { zip ->
                var entry = zip.nextEntry
                while (entry != null) {
                    // Only the entry's own name is kept, so no entry can write outside dir.
                    val name = File(entry.name).name
                    if (!entry.isDirectory && name.isNotEmpty()) {
                        // copyTo reads only the current entry. Entries with the same name in
                        // different folders overwrite each other, and the later one is kept.
                        FileOutputStream(File(dir, name)).use { zip.copyTo(it) }
                    }
                    entry = zip.nextEntry
                }
            }
            // Unpacking counts as done only when at least one audio file came out of the zip.
            findFile(item, AUDIO_EXTENSIONS) != null
        } catch (e: Exception) {
            // Any read or write error, including a missing or corrupt zip, reports failure.
            false
        }
    }

    private fun queryMediaStore(context: Context): List<SongInfo> {
        val songs = ArrayList<SongInfo>()
        val projection = arrayOf(
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.DURATION
        )
        try {
            // Only rows flagged as music are returned, sorted by title. The column indexes below
            // follow the projection order: 0 path, 1 title, 2 duration.
            context.contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Audio.Media.IS_MUSIC + " != ?", arrayOf("0"),
                MediaStore.Audio.Media.TITLE
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    val path = cursor.getString(0) ?: continue
                    val duration = cursor.getLong(2)
                    // Rows without a length, or whose file is gone, are skipped.
                    if (duration > 0 && File(path).isFile) {
                        songs.add(SongInfo(path, cursor.getString(1), duration))
                    }
                }
            }
        } catch (e: Exception) {
            // No readable media store (no permission or no provider): the folder scan follows.
        }
        return songs
    }

    private fun scanFolder(dir: File?): List<SongInfo> {
        // Walks the folder and all its subfolders, keeping known audio extensions in any letter
        // case, sorted by lower-cased file name. A null folder gives an empty list.
        val files = dir?.walkTopDown()?.filter { it.isFile && it.extension.lowercase() in AUDIO_EXTENSIONS }
            ?.sortedBy { it.name.lowercase() }?.toList() ?: return emptyList()
        // Files whose metadata can't be read are dropped.
        return files.mapNotNull { SongInfo.CREATOR.fromPath(it.absolutePath) }
    }
}
