/*
 * Prepares the folder under the app's files directory where downloaded online effects are stored;
 * the path is rebuilt on each read.
 */
package com.pribelio.function

import com.android.absbase.App
import java.io.File

/**
 * Background set-up of the functions: the folders their files go to.
 */
object FunctionInitializer {

    // Downloaded online effects (themes, music, stickers, fonts), named by OnlineDataManager.getMd5FileName.
    val ONLINE_EFFECT_DIR: String
        get() = File(App.getContext().filesDir, "online_effect").absolutePath

    fun init() {
        val dir = File(ONLINE_EFFECT_DIR)
        // mkdirs fails when, for example, a plain file holds that name, and init then throws.
        if (!dir.isDirectory && !dir.mkdirs()) {
            throw IllegalStateException("cannot create $dir")
        }
    }
}
