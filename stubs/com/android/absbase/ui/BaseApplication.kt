// Stand-in for the in-house base library's com.android.absbase.ui.BaseApplication (no registry
// serves it): sets App's context and tracks activities, so that onActivityAdded/onActivityRemoved
// fire and App.isAppInBackground() tells the truth.
package com.android.absbase.ui

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.android.absbase.App

open class BaseApplication : Application() {

    // Activities between onStart and onStop; App.isAppInBackground reads it.
    private var startedActivities = 0

    private val lifecycle = object : ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = onActivityAdded(activity)
        override fun onActivityStarted(activity: Activity) {
            synchronized(this@BaseApplication) { startedActivities++ }
        }
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {
            synchronized(this@BaseApplication) { if (startedActivities > 0) startedActivities-- }
        }
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) = onActivityRemoved(activity)
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        App.setContext(this)
    }

    override fun onCreate() {
        super.onCreate()
        App.setContext(this)
        registerActivityLifecycleCallbacks(lifecycle)
    }

    internal fun startedActivityCount(): Int = synchronized(this) { startedActivities }

    /** Called when an activity of this app is created. */
    open fun onActivityAdded(activity: Activity) {}

    /** Called when an activity of this app is destroyed. */
    open fun onActivityRemoved(activity: Activity) {}
}
