// Stand-in for the in-house base library's com.android.absbase.AppContext (no registry serves it):
// a second accessor for the application context that App holds, plus the distribution channel.
package com.android.absbase

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager

object AppContext {
    // Manifest <meta-data> key that holds the distribution channel.
    private const val CHANNEL_KEY = "CHANNEL"

    @JvmStatic
    fun get(): Context = App.getContext()

    @JvmStatic
    fun getContext(): Context = App.getContext()

    @JvmStatic
    fun getInstance(): Context = App.getContext()

    @JvmStatic
    fun getApplication(): Application = App.getContext() as Application

    @JvmStatic
    fun getChannel(): String {
        val ctx = App.getContext()
        return try {
            val info = ctx.packageManager.getApplicationInfo(ctx.packageName, PackageManager.GET_META_DATA)
            info.metaData?.getString(CHANNEL_KEY) ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }
    }
}
