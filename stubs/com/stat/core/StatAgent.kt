// Stand-in for the analytics SDK's com.stat.core.StatAgent (no registry serves it): analytics
// record nothing; init only notes, in the debug log, which back end would have been set up.
package com.stat.core

import android.content.Context
import android.util.Log

object StatAgent {
    private const val TAG = "StatAgent"
    @Volatile
    private var debug = false

    @JvmStatic
    fun setDebug(debug: Boolean) {
        this.debug = debug
    }

    @JvmStatic
    fun init(context: Context, id: Int, key: String, enabled: Boolean, debug: Boolean, autoTrack: Boolean) {
        if (this.debug || debug) Log.d(TAG, "analytics back end $id not started: nothing is recorded")
    }
}
