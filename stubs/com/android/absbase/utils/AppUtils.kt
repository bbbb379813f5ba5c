// Stand-in for the in-house base library's com.android.absbase.utils.AppUtils (no registry serves
// it). verify is a verification check: with no verifier available it always refuses, by throwing,
// and nothing lets it pass.
package com.android.absbase.utils

import android.content.Context

object AppUtils {
    @JvmStatic
    fun verify(context: Context) {
        throw SecurityException("verification refused for ${context.packageName}")
    }
}
