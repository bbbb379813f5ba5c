/*
 * Loads an external APK or dex archive at runtime, giving a DexClassLoader for its code and a
 * Resources object built on a fresh AssetManager for its assets. The singleton's init creates the
 * .plugin, .plugin/dex and .plugin/lib cache folders before any plugin is built, and LoadedPlugin
 * points its loader at the last two. loadPlugin wraps construction so that any exception, or
 * resources that could not be built, yields null. Callers then create plugin classes by name
 * through instantiate.
 */
package com.pribelio.plugins

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.content.res.Resources
import com.android.absbase.AppContext
import dalvik.system.DexClassLoader
import java.io.File

object PluginManager {
    /**
     * Each folder is created under the app cache dir only if it is missing; mkdirs also creates
     * missing parents.
     */
    private fun createCacheDirs(vararg dirs: String) {
        AppContext.get().run {
            dirs.forEach {
                val dir = File(this.cacheDir, it)
                if (!dir.exists()) {
                    dir.mkdirs()
                }
            }
        }
    }

    fun loadPlugin(context: Context, path: String): LoadedPlugin? {
        try {
            return LoadedPlugin(context, path).run {
                // A plugin whose AssetManager or Resources could not be built counts as a failure
                // and is not returned half-built.
                if (this.resources != null) this else null
            }
        } catch (e: Exception) {
            return null
        }
    }

    class LoadedPlugin(context: Context, dexPath: String) {
        val resources: Resources?
        private val packageInfo: PackageInfo
        private val dexClassLoader: DexClassLoader

        init {

            val cacheDir = context.cacheDir

            val optDexFile = File(cacheDir, ".plugin/dex")
            val libDexFile = File(cacheDir, ".plugin/lib")

            val optimizedDirectory = optDexFile.absolutePath
            val libPath = libDexFile.absolutePath
            // The host class loader is the parent, so a class present in both the host and the
            // plugin resolves to the host's copy first.
            dexClassLoader = DexClassLoader(dexPath, optimizedDirectory, libPath, context.classLoader)
            // If the archive cannot be parsed this returns null, and assigning it to the non-null
            // field throws, which loadPlugin catches.
            packageInfo = context.packageManager.getPackageArchiveInfo(dexPath,
                    PackageManager.GET_ACTIVITIES)

            var assetManager: AssetManager? = null
            try {
                // addAssetPath is not public API, so it is reached by reflection; any failure here
                // leaves both assetManager and resources null.
                assetManager = AssetManager::class.java.newInstance()
                val addAssetPathMethod = AssetManager::class.java.getMethod("addAssetPath", String::class.java)
                addAssetPathMethod.invoke(assetManager, dexPath)
            } catch (e: Exception) {
                assetManager = null
            }

            resources = if (assetManager != null) {
                try {
                    Resources(assetManager, context.resources.displayMetrics, context.resources.configuration)
                } catch (e: Exception) {
                    val resources = context.resources
                    // If the public constructor throws, this looks the constructor up by the
                    // runtime classes of the metrics and configuration and tries once more; an
                    // exception here escapes init.
                    Resources::class.java.getConstructor(
                            AssetManager::class.java,
                            resources.displayMetrics.javaClass,
                            resources.configuration.javaClass)
                            .newInstance(assetManager, resources.displayMetrics, resources.configuration)
                }

            } else {
                null
            }
        }

        fun instantiate(className: String): Any? {
            try {
                // newInstance needs an accessible no-argument constructor; any failure prints the
                // trace and returns null.
                return dexClassLoader.loadClass(className).newInstance()
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }

        }
    }

    init {
        createCacheDirs(".plugin", ".plugin/dex", ".plugin/lib")
    }
}
