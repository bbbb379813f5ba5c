/*
 * Describes one song by file path or content URI, title, length in ms and optional cover, and
 * carries it between components as a Parcelable. Creator both restores a song from a Parcel and
 * builds one from a file or URI by reading its metadata with MediaMetadataRetriever.
 */
package com.pribelio.function.music

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import java.io.File

/**
 * A song: its file, title, length and cover. The music list shows it as a local item, so name,
 * coverPath and id (its path) are what the list reads.
 */
class SongInfo(
    val path: String,
    val title: String?,
    // Whole length in ms.
    val duration: Long,
    val coverPath: String? = null
) : Parcelable {

    val name: String?
        get() = title

    // The list puts this in the holder's tag, and a click builds the song again from it.
    val id: Any
        get() = path

    fun copy() = SongInfo(path, title, duration, coverPath)

    /**
     * The field order here must match the reads in createFromParcel: path, title, duration,
     * coverPath.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(path)
        dest.writeString(title)
        dest.writeLong(duration)
        dest.writeString(coverPath)
    }

    override fun describeContents() = 0

    /**
     * The Parcelable creator, which also reads a song from a path.
     */
    class Creator : Parcelable.Creator<SongInfo> {

        override fun createFromParcel(source: Parcel): SongInfo {
            // A null path read back becomes an empty string; the other nullable fields stay null.
            return SongInfo(source.readString() ?: "", source.readString(), source.readLong(), source.readString())
        }

        override fun newArray(size: Int): Array<SongInfo?> = arrayOfNulls(size)

        // Null when the file is missing or is not audio the platform can read.
        fun fromPath(path: String): SongInfo? {
            val file = File(path)
            if (!file.isFile) return null
            // Released in finally, whether reading succeeded or threw.
            val retriever = MediaMetadataRetriever()
            return try {
                retriever.setDataSource(path)
                // The file name without its extension is the title used when the metadata has
                // none, e.g. My Song for /music/My Song.mp3.
                build(path, retriever, file.nameWithoutExtension)
            } catch (e: Exception) {
                null
            } finally {
                retriever.release()
            }
        }

        // The picker may hand back a content:// URI instead of a file path.
        fun fromPath(context: Context, path: String): SongInfo? {
            // Plain paths take the file route; only strings starting with content: are read
            // through the context.
            if (!path.startsWith("content:")) return fromPath(path)
            val retriever = MediaMetadataRetriever()
            return try {
                retriever.setDataSource(context, Uri.parse(path))
                // Falls back to the URI's last path segment, or to the whole string, as the title.
                build(path, retriever, Uri.parse(path).lastPathSegment ?: path)
            } catch (e: Exception) {
                null
            } finally {
                retriever.release()
            }
        }

        private fun build(path: String, retriever: MediaMetadataRetriever, fallbackTitle: String): SongInfo? {
            val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
            // Without a length the song can't be placed on the timeline.
            if (duration == null || duration <= 0L) return null
            val title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
            // The cover is never set here, and an empty or missing title tag falls back to
            // fallbackTitle.
            return SongInfo(path, if (title.isNullOrEmpty()) fallbackTitle else title, duration)
        }
    }

    companion object {
        @JvmField
        val CREATOR = Creator()
    }
}
