// Stand-in for the in-house base library's com.android.absbase.utils.ResUtils (no registry serves
// it): the older resource helper, the same as ResourceUtils for what it offers.
package com.android.absbase.utils

import android.support.annotation.DimenRes

object ResUtils {
    @JvmStatic
    fun getDimension(@DimenRes id: Int): Float = ResourceUtils.getDimension(id)
}
