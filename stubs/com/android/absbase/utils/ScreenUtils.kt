// Stand-in for the in-house base library's com.android.absbase.utils.ScreenUtils (no registry
// serves it): screen size in pixels from the app's display metrics.
package com.android.absbase.utils

import com.android.absbase.App

object ScreenUtils {
    @JvmStatic
    fun getScreenWidth(): Int = App.getContext().resources.displayMetrics.widthPixels

    @JvmStatic
    fun getScreenHeight(): Int = App.getContext().resources.displayMetrics.heightPixels

    @JvmStatic
    fun dpToPx(dp: Float): Int = DensityUtils.dp2px(dp)
}
