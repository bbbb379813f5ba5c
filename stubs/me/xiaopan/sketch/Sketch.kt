// Stand-in for the image loader me.xiaopan.sketch.Sketch (the build the app names is obfuscated
// and no registry serves it): one Sketch per process, holding its Configuration.
package me.xiaopan.sketch

import android.content.Context

class Sketch private constructor(context: Context) {
    val configuration = Configuration(context.applicationContext ?: context)

    companion object {
        @Volatile
        private var instance: Sketch? = null

        @JvmStatic
        fun with(context: Context): Sketch {
            return instance ?: synchronized(this) {
                instance ?: Sketch(context).also { instance = it }
            }
        }
    }
}
