// Stand-in for the in-house base library's keep-alive hook interface
// com.android.absbase.daemon.AdditionalInterface (no registry serves it).
package com.android.absbase.daemon

import android.content.Context

interface AdditionalInterface {
    fun checkAdditional(context: Context)

    fun additional(context: Context)
}
