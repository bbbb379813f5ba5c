/*
 * Walks the pack keys in order, registering each pack it finds and touching that pack's first
 * file. The volatile cancelled flag lets another thread stop the loop between packs.
 */
package com.pribelio.function.resource

import android.content.Context
import android.graphics.BitmapFactory
import com.pribelio.function.sticker.StickerManager

/**
 * Background warm-up: registers the sticker packs (local and downloaded online ones) in
 * ResourceRegistry and reads each pack's first sticker once, so the sticker panel opens without
 * a first-use stall. cancel() stops a running warm-up, e.g. while an export needs the device.
 */
object ResourceWarmer {

    @Volatile
    private var cancelled = false

    fun warmUp(context: Context) {
        // Reset at the start, so a cancel() made before this call has no effect on the new run.
        cancelled = false
        // Built-in packs, then the online packs already downloaded (findPack unpacks them once).
        val keys = StickerManager.packageNames() +
            StickerManager.onlineItems().filterValues { it.isDownloaded }.keys
        for (key in keys) {
            if (cancelled) return
            // A key that findPack cannot resolve is skipped and not registered.
            val paths = StickerManager.findPack(key)?.stickerPaths?.toList() ?: continue
            ResourceRegistry.register(ResourceRegistry.RegistryItem(key, paths))
            // Only the first sticker is read; an empty pack is registered but nothing is read.
            paths.firstOrNull()?.let { decodeBounds(it) }
        }
    }

    fun cancel() {
        cancelled = true
    }

    // Reads only the header: enough to bring the file into the page cache.
    private fun decodeBounds(path: String) {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)
    }
}
