/*
 * StickerManager.findPack gives EMOJI only to the pack key "emoji".
 */
package com.pribelio.function.sticker

/**
 * Emoji packs get their own item sizes in the sticker bar.
 */
enum class StickerType {
    EMOJI,
    NORMAL
}
