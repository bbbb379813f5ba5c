/*
 * Keeps sticker packs by name in a ConcurrentHashMap, so the warm-up thread can register packs
 * while other threads read them. Registering a name again replaces the entry, and getItems hands
 * out the live map, not a copy.
 */
package com.pribelio.function.resource

import java.util.concurrent.ConcurrentHashMap

/**
 * Sticker packs known to the editor, by pack key, filled by ResourceWarmer.
 */
object ResourceRegistry {

    class RegistryItem(val name: String, val paths: List<String>) {
        // GIF and WebP stickers play as animations.
        fun isAnimated(): Boolean = paths.any {
            val lower = it.lowercase()
            // Case is ignored, so "a.GIF" counts.
            lower.endsWith(".gif") || lower.endsWith(".webp")
        }
    }

    private val items = ConcurrentHashMap<String, RegistryItem>()

    fun getItems(): Map<String, RegistryItem> = items

    fun register(item: RegistryItem) {
        items[item.name] = item
    }
}
