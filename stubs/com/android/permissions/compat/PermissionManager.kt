// Stand-in for the permission helper's com.android.permissions.compat.PermissionManager (no
// registry serves it): checks and requests runtime permissions through the platform and reports
// the outcome through PermissionCallbacks.
package com.android.permissions.compat

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Process
import android.provider.Settings
import android.support.v4.app.ActivityCompat

class PermissionManager internal constructor() {

    fun checkPermissions(context: Context, vararg perms: String): Boolean =
        perms.all { context.checkPermission(it, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED }

    fun shouldShowRationale(activity: Activity, vararg perms: String): Boolean =
        perms.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }

    /**
     * Asks for the missing permissions. When the platform says a rationale is due, it is shown
     * first and the request follows its OK button.
     */
    fun requestPermissions(activity: Activity, rationale: String, requestCode: Int, vararg perms: String) {
        if (shouldShowRationale(activity, *perms)) {
            AlertDialog.Builder(activity)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    ActivityCompat.requestPermissions(activity, arrayOf(*perms), requestCode)
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        } else {
            ActivityCompat.requestPermissions(activity, arrayOf(*perms), requestCode)
        }
    }

    fun onRequestResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray,
                        callbacks: PermissionCallbacks) {
        val granted = ArrayList<String>()
        val denied = ArrayList<String>()
        for (i in permissions.indices) {
            // A missing result (a cancelled request) counts as denied.
            if (i < grantResults.size && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i])
            } else {
                denied.add(permissions[i])
            }
        }
        if (granted.isNotEmpty()) callbacks.onPermissionsGranted(requestCode, granted)
        if (denied.isNotEmpty()) callbacks.onPermissionsDenied(requestCode, denied)
    }

    /**
     * Opens this app's details page in the system settings. If the activity is a
     * PermissionCallbacks, it is told through onSettingsReturned when it resumes after leaving.
     */
    fun openAppSettings(activity: Activity) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", activity.packageName, null))
        if (activity is PermissionCallbacks) watchReturn(activity)
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // No settings screen: there is nothing to come back from.
            unwatch(activity)
        }
    }

    private val watchers = HashMap<Activity, Application.ActivityLifecycleCallbacks>()

    private fun watchReturn(activity: Activity) {
        if (watchers.containsKey(activity)) return
        val watcher = object : Application.ActivityLifecycleCallbacks {
            private var left = false
            override fun onActivityPaused(a: Activity) {
                if (a === activity) left = true
            }
            override fun onActivityResumed(a: Activity) {
                if (a === activity && left) {
                    unwatch(activity)
                    (activity as PermissionCallbacks).onSettingsReturned()
                }
            }
            override fun onActivityDestroyed(a: Activity) {
                if (a === activity) unwatch(activity)
            }
            override fun onActivityCreated(a: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, outState: Bundle) {}
        }
        watchers[activity] = watcher
        activity.application.registerActivityLifecycleCallbacks(watcher)
    }

    private fun unwatch(activity: Activity) {
        watchers.remove(activity)?.let { activity.application.unregisterActivityLifecycleCallbacks(it) }
    }
}
