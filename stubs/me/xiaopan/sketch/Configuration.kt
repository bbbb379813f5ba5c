// Stand-in for the image loader's configuration (me.xiaopan.sketch; obfuscated in the build the
// app names, no registry serves it). G keeps the caller's obfuscated name: it sets the memory cache.
package me.xiaopan.sketch

import android.content.Context
import me.xiaopan.sketch.cache.F

class Configuration internal constructor(val context: Context) {
    @Volatile
    var memoryCache: F? = null
        private set

    /** Sets the bitmap memory cache; the previous one is emptied so its memory is freed. */
    fun G(memoryCache: F): Configuration {
        this.memoryCache?.evictAll()
        this.memoryCache = memoryCache
        return this
    }
}
