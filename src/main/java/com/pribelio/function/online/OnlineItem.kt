/*
 * Describes one downloadable or built-in resource and derives where its file lives. The file name
 * comes from downloadUrl, is hashed by OnlineDataManager, and sits inside
 * FunctionInitializer.ONLINE_EFFECT_DIR. Items are equal when type and id match, whatever their
 * other fields.
 */
package com.pribelio.function.online

import com.pribelio.function.FunctionInitializer
import com.pribelio.utils.FileUtils
import java.io.File

/**
 * An online resource: a theme plugin, a song, a sticker or a font. Downloaded files live in
 * FunctionInitializer.ONLINE_EFFECT_DIR under their md5 name.
 */
class OnlineItem(
    val id: String,
    val type: Int,
    val name: String,
    // Empty when the item ships with the app and needs no download.
    val downloadUrl: String = "",
    val iconUrl: String? = null,
    // The one premium flag (shows the crown).
    val isPremium: Boolean = false,
    val isNew: Boolean = false,
    val fontName: String? = null,
    val pluginClass: String? = null
) {
    val fileName: String
        get() = if (downloadUrl.isEmpty()) "" else FileUtils.getFileName(downloadUrl)

    val md5FileName: String
        get() = if (fileName.isEmpty()) "" else OnlineDataManager.getInstance().getMd5FileName(fileName)

    /**
     * For an item without downloadUrl this is just the directory path plus a separator, so callers
     * check md5FileName or isLocal first.
     */
    val localPath: String
        get() = FunctionInitializer.ONLINE_EFFECT_DIR + File.separator + md5FileName

    // The file is on disk; the one "downloaded" flag.
    val isDownloaded: Boolean
        get() = md5FileName.isNotEmpty() && File(localPath).let { it.isFile && it.length() > 0 }

    // A system font is applied by its family name.
    fun isSystemFont(): Boolean = type == TYPE_FONT && downloadUrl.isEmpty() && !fontName.isNullOrEmpty()

    fun isLocal(): Boolean = downloadUrl.isEmpty()

    override fun equals(other: Any?): Boolean =
        other is OnlineItem && other.type == type && other.id == id

    /**
     * Consistent with equals: items equal by type and id get the same hash.
     */
    override fun hashCode(): Int = 31 * type + id.hashCode()

    companion object {
        const val TYPE_STICKER = 3
        const val TYPE_FONT = 4

        // Only the first small image becomes the icon; title, detailed, colour and size are
        // dropped.
        fun fromBean(bean: OnlineEffectBean): OnlineItem = OnlineItem(
            id = bean.id,
            type = bean.type,
            name = bean.name,
            downloadUrl = bean.downloadUrl,
            iconUrl = bean.smallImgUrlList?.firstOrNull(),
            isPremium = bean.premium,
            isNew = bean.isNew,
            fontName = bean.fontName,
            pluginClass = bean.pluginClass
        )
    }
}
