package com.pribelio.plugins.theme

/**
 * The music that comes with a theme.
 */
class AudioStyle(
    var name: String? = null,
    var smallImgCachePath: String? = null,
    // The local audio file; null until the theme's music is on disk.
    var cachePath: String? = null
)
