// Stand-in for the in-house base library's com.android.absbase.utils.DeviceUtils (no registry
// serves it): the device's screen width and dp to whole pixels.
package com.android.absbase.utils

object DeviceUtils {
    @JvmStatic
    fun getScreenWidth(): Int = ScreenUtils.getScreenWidth()

    @JvmStatic
    fun dp2px(dp: Float): Int = DensityUtils.dp2px(dp)
}
