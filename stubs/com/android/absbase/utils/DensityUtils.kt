// Stand-in for the in-house base library's com.android.absbase.utils.DensityUtils (no registry
// serves it): dp to px with the app's display metrics.
package com.android.absbase.utils

import android.util.TypedValue
import com.android.absbase.App

object DensityUtils {
    @JvmStatic
    fun dpToPx(dp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, App.getContext().resources.displayMetrics)

    /** Rounded to whole pixels, for layout sizes. */
    @JvmStatic
    fun dp2px(dp: Float): Int = Math.round(dpToPx(dp))

    @JvmStatic
    fun getScreenWidth(): Int = ScreenUtils.getScreenWidth()
}
