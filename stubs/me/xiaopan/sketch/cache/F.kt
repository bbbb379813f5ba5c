// Stand-in for the image loader's LRU bitmap memory cache (me.xiaopan.sketch.cache.F; the name is
// the obfuscated one the caller uses, no registry serves it). maxSize is in bytes.
package me.xiaopan.sketch.cache

import android.content.Context
import android.graphics.Bitmap
import android.util.LruCache

class F(context: Context, maxSize: Int) : LruCache<String, Bitmap>(maxSize) {
    override fun sizeOf(key: String, value: Bitmap): Int = value.allocationByteCount
}
