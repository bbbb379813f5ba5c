/*
 * Keeps the latest online lists by kind and tells listeners on the main thread when update()
 * replaces them. Each list is a volatile reference swapped whole, so a reader on any thread sees
 * either the old list or the new one. It also derives the local file names used for downloads.
 */
package com.pribelio.function.online

import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Holds the lists the back end serves (tutorials, themes, music, stickers, fonts) once
 * OnlineConfigManager has fetched them, and tells its listeners when they change.
 */
class OnlineDataManager private constructor() {

    interface OnlineDataListener {
        fun refreshTutorials()
    }

    private val listeners = CopyOnWriteArrayList<OnlineDataListener>()
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    var tutorialList: List<OnlineEffectInfo> = emptyList()
        private set

    @Volatile
    var themeList: List<OnlineItem> = emptyList()
        private set

    @Volatile
    var musicList: List<OnlineItem> = emptyList()
        private set

    @Volatile
    var stickerList: List<OnlineItem> = emptyList()
        private set

    @Volatile
    var fontList: List<OnlineItem> = emptyList()
        private set

    @Volatile
    private var ready = false

    // True once a fetch has filled the lists.
    fun isReady(): Boolean = ready

    fun registerListener(listener: OnlineDataListener) {
        listeners.addIfAbsent(listener)
    }

    /**
     * The local name of a downloaded file: the md5 of its name, keeping the extension so the file
     * type stays readable.
     */
    fun getMd5FileName(fileName: String): String {
        // Hashes the UTF-8 bytes of the name into 16 bytes, written out as 32 lowercase hex
        // digits.
        val digest = MessageDigest.getInstance("MD5").digest(fileName.toByteArray(Charsets.UTF_8))
        // The and 0xff turns each signed byte into 0..255, so every byte gives exactly two digits.
        val hex = digest.joinToString("") { String.format("%02x", it.toInt() and 0xff) }
        val ext = fileName.substringAfterLast('.', "")
        // song.mp3 gives the hex plus .mp3. A name without a dot, or with an extension over five
        // characters such as data.backup1, gives the bare hex.
        return if (ext.isEmpty() || ext.length > 5) hex else "$hex.$ext"
    }

    /**
     * Takes the lists fetched for each kind (keys as in the configuration's "lists"); a kind that
     * was not fetched keeps its previous list.
     */
    internal fun update(lists: Map<String, JSONArray>) {
        // Tutorials become OnlineEffectInfo; the other kinds become OnlineItem through items().
        lists[KIND_TUTORIAL]?.let { array ->
            tutorialList = OnlineEffectBean.fromJsonArray(array).map { OnlineEffectInfo.fromBean(it) }
        }
        lists[KIND_THEME]?.let { themeList = items(it) }
        lists[KIND_MUSIC]?.let { musicList = items(it) }
        lists[KIND_STICKER]?.let { stickerList = items(it) }
        lists[KIND_FONT]?.let { fontList = items(it) }
        // Set after any update, even one that fetched no lists.
        ready = true
        // Listeners touch the lists the UI shows, so they run on the main thread.
        mainHandler.post {
            listeners.forEach { it.refreshTutorials() }
        }
    }

    private fun items(array: JSONArray): List<OnlineItem> =
        OnlineEffectBean.fromJsonArray(array).map { OnlineItem.fromBean(it) }

    companion object {
        const val KIND_TUTORIAL = "tutorial"
        const val KIND_THEME = "theme"
        const val KIND_MUSIC = "music"
        const val KIND_STICKER = "sticker"
        const val KIND_FONT = "font"

        private val INSTANCE by lazy { OnlineDataManager() }

        @JvmStatic
        fun getInstance(): OnlineDataManager = INSTANCE
    }
}
