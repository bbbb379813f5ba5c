/*
 * Reads the app's package info with its providers, creates and attaches each declared
 * ContentProvider through Robolectric, then registers fake StatFs figures for the files and cache
 * folders. Tests call install() before any code that needs a provider's context or free space.
 */
package com.pribelio.shadows

import android.content.ContentProvider
import android.content.pm.PackageManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowStatFs

/**
 * Stands in for the device creating the manifest's <provider>s at process start, which Robolectric
 * does not do. okdownload's OkDownloadProvider is one: OkDownload.with() takes its context from it,
 * so downloads need this called once per test (and by the start command) before the first one.
 * It also gives the app's folders free space: Robolectric's StatFs reports 0 bytes, and okdownload
 * then ends every download with PRE_ALLOCATE_FAILED.
 */
object ManifestProviders {
    // 1 GiB in StatFs blocks of 4 KiB.
    private const val BLOCKS = 1 shl 18

    @JvmStatic
    fun install() {
        val app = RuntimeEnvironment.getApplication()
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS)
        // providers is null when the manifest declares none; the safe call then skips the loop,
        // and only the StatFs figures are registered.
        info.providers?.forEach { provider ->
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(provider.name) as Class<out ContentProvider>
            Robolectric.setupContentProvider(type, provider.authority)
        }
        // The same count serves as total, free and available blocks, so each folder reports itself
        // as wholly unused.
        ShadowStatFs.registerStats(app.filesDir, BLOCKS, BLOCKS, BLOCKS)
        ShadowStatFs.registerStats(app.cacheDir, BLOCKS, BLOCKS, BLOCKS)
    }
}
