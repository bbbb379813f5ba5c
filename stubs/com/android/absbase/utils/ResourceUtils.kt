// Stand-in for the in-house base library's com.android.absbase.utils.ResourceUtils (no registry
// serves it): resources read through the application context that App holds, so they work
// before any activity exists.
package com.android.absbase.utils

import android.content.res.Resources
import android.support.annotation.ColorRes
import android.support.annotation.DimenRes
import android.support.annotation.StringRes
import android.support.v4.content.res.ResourcesCompat
import com.android.absbase.App

object ResourceUtils {
    private val resources: Resources
        get() = App.getContext().resources

    @JvmStatic
    fun getColor(@ColorRes id: Int): Int = ResourcesCompat.getColor(resources, id, App.getContext().theme)

    /** The colour, or [default] when the id names no colour. */
    @JvmStatic
    fun getColor(@ColorRes id: Int, default: Int): Int {
        return try {
            getColor(id)
        } catch (e: Resources.NotFoundException) {
            default
        }
    }

    @JvmStatic
    fun getDimension(@DimenRes id: Int): Float = resources.getDimension(id)

    @JvmStatic
    fun getString(@StringRes id: Int): String = resources.getString(id)
}
