/*
 * Stateless helpers for theme assets: asset references from theme configs are stripped to bare
 * AssetManager paths, decoded with a placeholder when that fails, and dp sizes are converted to
 * pixels.
 */
package com.pribelio.plugins

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.TypedValue

/**
 * Asset and size helpers for the theme overlays. @JvmStatic because the Java overlays call them
 * on the type.
 */
object ResourceLoader {

    private val ASSET_PREFIXES = arrayOf("file:///android_asset/", "assets://", "asset://")

    /**
     * A path inside the APK's assets folder.
     */
    class AssetRef(val assetPath: String)

    @JvmStatic
    fun joinPath(parent: String, child: String): String {
        if (parent.isEmpty()) return child
        // Puts exactly one slash at the join: ("a/", "/b.png") gives "a/b.png"; an empty parent
        // returns child unchanged.
        return parent.trimEnd('/') + "/" + child.trimStart('/')
    }

    /**
     * Decodes an asset. An unreadable asset gives a 1x1 transparent bitmap, so a frame list keeps
     * its length and timing.
     */
    @JvmStatic
    fun loadBitmap(resources: Resources, assetPath: String): Bitmap {
        val path = resolveAsset(assetPath).assetPath
        val bitmap = try {
            // decodeStream returns null for data it cannot decode, which also falls through to the
            // placeholder.
            resources.assets.open(path).use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            null
        }
        return bitmap ?: Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    }

    // Theme configs may name an asset with a URI-style prefix; AssetManager wants the bare path.
    @JvmStatic
    fun resolveAsset(path: String): AssetRef {
        val prefix = ASSET_PREFIXES.firstOrNull { path.startsWith(it) }
        val bare = if (prefix != null) path.substring(prefix.length) else path
        return AssetRef(bare.trimStart('/'))
    }

    // Config sizes are in dp.
    @JvmStatic
    fun toPixels(resources: Resources, dp: Float): Float {
        // Scales by display density: 10 dp at density 3 gives 30 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics)
    }
}
