/*
 * Resolves sticker packs by key from two sources. Built-in packs are asset folders, copied into
 * the files dir on first use. Online packs come from OnlineDataManager and, once downloaded, are
 * one of two kinds: resource packages, whose drawables findResource numbers from sticker_1 upward,
 * or archives that findPack unpacks into a sibling folder. For a given online key, at most one of
 * findPack and findResource returns non-null. All of this is synchronous file, asset and package
 * access.
 */
package com.pribelio.function.sticker

import android.content.Context
import android.content.res.Resources
import com.android.absbase.AppContext
import com.pribelio.R
import com.pribelio.function.online.OnlineDataManager
import com.pribelio.function.online.OnlineItem
import com.pribelio.plugins.PluginManager
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipInputStream

/**
 * A pack of sticker image files: the built-in packs (assets/sticker/<key>/, copied out so they
 * have file paths) and downloaded online packs (their archive's images, unpacked).
 */
class StickerPack(val key: String, val type: StickerType, val stickerPaths: List<String>?, val iconResId: Int = 0) {
    /**
     * False for a null or empty list, for example an unreadable archive that unpacked nothing.
     */
    val isAvailable: Boolean
        get() = !stickerPaths.isNullOrEmpty()
}

/**
 * A downloaded pack that is a resource package: sticker i is the drawable
 * "<namePrefix><i>", a fully qualified name that Resources.getIdentifier(name, null, null) finds.
 */
class StickerResource(val resources: Resources?, val namePrefix: String, val stickerIds: List<Int>, val iconResId: Int) {
    val isAvailable: Boolean
        get() = resources != null && stickerIds.isNotEmpty()
}

object StickerManager {

    private const val ASSET_DIR = "sticker"
    private const val EMOJI_KEY = "emoji"
    private val IMAGE_EXTENSIONS = setOf("png", "jpg", "jpeg", "webp")

    private val context: Context
        get() = AppContext.getContext()

    // The built-in packs, in asset order.
    fun packageNames(): List<String> {
        // Some asset managers (Robolectric's) list nested paths ("emoji/sticker_1.png"), so only
        // the first segment names the pack.
        return listAssets(ASSET_DIR).map { it.substringBefore('/') }.distinct()
    }

    /**
     * Sorted by name; a failing list call gives an empty list.
     */
    private fun listAssets(dir: String): List<String> {
        return try {
            context.assets.list(dir)?.sorted() ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    // Keyed by item id, in the back end's order.
    fun onlineItems(): Map<String, OnlineItem> {
        // A repeated id keeps its first position but takes the last item's value, because a
        // LinkedHashMap keeps the insertion order when a key is put again.
        return OnlineDataManager.getInstance().stickerList.associateByTo(LinkedHashMap()) { it.id }
    }

    // A built-in pack, or a downloaded online pack with this key.
    fun findPack(key: String): StickerPack? {
        // Only the key "emoji" gets the emoji sizes.
        val type = if (key == EMOJI_KEY) StickerType.EMOJI else StickerType.NORMAL
        // Built-in keys are checked first, so an online item with the same id is never reached
        // here.
        if (key in packageNames()) {
            // A built-in pack has no icon of its own: a placeholder shows on its tile.
            return StickerPack(key, type, copyAssetPack(key), R.drawable.icon_sticker_pack)
        }
        val item = onlineItems()[key] ?: return null
        if (!item.isDownloaded) return null
        // A resource package's images are its drawables, which findResource serves.
        if (findResource(item) != null) return null
        return StickerPack(key, type, unpackOnlinePack(item))
    }

    fun findResource(key: String): StickerResource? {
        return onlineItems()[key]?.let { findResource(it) }
    }

    // Only a downloaded pack that is a resource package has one.
    fun findResource(item: OnlineItem): StickerResource? {
        if (!item.isDownloaded) return null
        // Null when PluginManager gives no plugin, or when the file is not a package archive.
        val resources = PluginManager.loadPlugin(context, item.localPath)?.resources ?: return null
        val packageName = context.packageManager.getPackageArchiveInfo(item.localPath, 0)?.packageName
            ?: return null
        val prefix = "$packageName:drawable/sticker_"
        val ids = ArrayList<Int>()
        var i = 1
        // Counts up from 1 and stops at the first missing name: with sticker_1, sticker_2 and
        // sticker_4, the list is [1, 2]. It holds these numbers, not resource ids.
        while (resources.getIdentifier(prefix + i, null, null) != 0) {
            ids.add(i)
            i++
        }
        val icon = resources.getIdentifier("$packageName:drawable/icon", null, null)
        // Returned even when there are no stickers, so findPack still treats the item as a
        // resource package and returns null for it.
        return StickerResource(resources, prefix, ids, icon)
    }

    // Copied once into the files dir; later calls list the copies.
    private fun copyAssetPack(key: String): List<String> {
        val dir = File(context.filesDir, "$ASSET_DIR/$key")
        dir.mkdirs()
        // Keeps only the last path segment, in case the listing is nested as in packageNames.
        val names = listAssets("$ASSET_DIR/$key").map { it.substringAfterLast('/') }.distinct()
        return names.filter { File(it).extension.lowercase() in IMAGE_EXTENSIONS }.mapNotNull { name ->
            val file = File(dir, name)
            try {
                if (!file.exists()) {
                    context.assets.open("$ASSET_DIR/$key/$name").use { input ->
                        FileOutputStream(file).use { input.copyTo(it) }
                    }
                }
                file.absolutePath
            } catch (e: Exception) {
                // A file that fails to copy is left out of the list.
                null
            }
        }
    }

    // The archive's images, unpacked next to it on first use.
    private fun unpackOnlinePack(item: OnlineItem): List<String> {
        val dir = File(item.localPath + "_files")
        // Unpacking runs only while the folder is missing; after that the folder is just listed,
        // even if the first unpack failed.
        if (!dir.isDirectory) {
            dir.mkdirs()
            try {
                ZipInputStream(File(item.localPath).inputStream().buffered()).use { zip ->
                    var entry = zip.nextEntry
                    while (entry != null) {
                        // Only the entry's own name is kept, so no entry can write outside dir.
                        val name = File(entry.name).name
                        if (!entry.isDirectory && File(name).extension.lowercase() in IMAGE_EXTENSIONS) {
                            // Entries are flattened, so a/1.png and b/1.png land on the same file
                            // and the later one wins; copyTo reads only the current entry.
                            FileOutputStream(File(dir, name)).use { zip.copyTo(it) }
                        }
                        entry = zip.nextEntry
                    }
                }
            } catch (e: Exception) {
                // Not a readable archive: the pack has no stickers.
            }
        }
        // Sorted by file name as text, so 10.png comes before 2.png.
        return dir.listFiles()?.filter { it.isFile }?.sortedBy { it.name }?.map { it.absolutePath } ?: emptyList()
    }
}
