// Stand-in for the in-house base library's com.android.absbase.helper.DevTools (no registry
// serves it): a debug helper that logs each activity's lifecycle through LogHelper.
package com.android.absbase.helper

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.android.absbase.helper.log.LogHelper

class DevTools private constructor() {
    private var application: Application? = null

    private val lifecycleLogger = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = log(activity, "created")
        override fun onActivityStarted(activity: Activity) = log(activity, "started")
        override fun onActivityResumed(activity: Activity) = log(activity, "resumed")
        override fun onActivityPaused(activity: Activity) = log(activity, "paused")
        override fun onActivityStopped(activity: Activity) = log(activity, "stopped")
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = log(activity, "saving state")
        override fun onActivityDestroyed(activity: Activity) = log(activity, "destroyed")
    }

    @Synchronized
    fun init(application: Application) {
        // Registered once per process.
        if (this.application != null) return
        this.application = application
        application.registerActivityLifecycleCallbacks(lifecycleLogger)
    }

    private fun log(activity: Activity, event: String) {
        LogHelper.log(TAG, "${activity.javaClass.simpleName} $event")
    }

    companion object {
        private const val TAG = "DevTools"
        private val instance = DevTools()

        @JvmStatic
        fun getInstance(): DevTools = instance
    }
}
