/*
 * Lists the fonts for text, built-in families first and then the online fonts. Each font maps to
 * the key its text stores: the family name for built-in fonts, the downloaded file's path for the
 * others.
 */
package com.pribelio.function.font

import com.pribelio.function.download.OnlineDownloader
import com.pribelio.function.online.OnlineDataManager
import com.pribelio.function.online.OnlineItem
import com.pribelio.function.online.listener.DownloadListener

/**
 * The fonts the text panel offers: the system families, then the online fonts.
 */
object FontDownloader {

    /**
     * Each becomes a font item with no downloadUrl, so isLocal() and isSystemFont() both hold; its
     * id carries the system: prefix.
     */
    private val systemFonts = listOf("sans-serif", "serif", "monospace").map {
        OnlineItem(id = "system:$it", type = OnlineItem.TYPE_FONT, name = it, fontName = it)
    }

    fun fontList(): List<OnlineItem> = systemFonts + OnlineDataManager.getInstance().fontList

    // Needs no download.
    fun isLocal(font: OnlineItem): Boolean = font.isLocal()

    // The downloaded file is there.
    fun isReady(font: OnlineItem): Boolean = font.isDownloaded

    // The family name for a system font, else the file; it is also the text's fontKey.
    fun fontPath(font: OnlineItem): String =
        if (font.isSystemFont()) font.fontName ?: "" else font.localPath

    fun download(font: OnlineItem, listener: DownloadListener) {
        OnlineDownloader.startDownload(font, listener)
    }
}
