// Stand-in for the in-house base library's com.android.absbase.utils.DimenUtils (no registry
// serves it): dp to whole pixels.
package com.android.absbase.utils

object DimenUtils {
    @JvmStatic
    fun dpToPx(dp: Float): Int = DensityUtils.dp2px(dp)
}
