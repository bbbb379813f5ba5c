// Stand-in for the in-house base library's com.android.absbase.App (no registry serves it):
// the process-wide application context, the main-process check and the foreground tracking
// that BaseApplication feeds.
package com.android.absbase

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import com.android.absbase.ui.BaseApplication

object App {
    @Volatile
    private var context: Context? = null

    @JvmStatic
    fun setContext(context: Context) {
        // Keep the application context so an activity passed here is not leaked.
        this.context = context.applicationContext ?: context
    }

    @JvmStatic
    fun getContext(): Context {
        return context ?: throw IllegalStateException("App.setContext has not been called")
    }

    @JvmStatic
    fun isMainProcess(): Boolean {
        val ctx = getContext()
        return currentProcessName(ctx) == ctx.packageName
    }

    /** True while no activity of the app is started; BaseApplication does the counting. */
    @JvmStatic
    fun isAppInBackground(): Boolean {
        val app = getContext() as? BaseApplication
            ?: throw IllegalStateException("activities are tracked only when the application is a BaseApplication")
        return app.startedActivityCount() <= 0
    }

    private fun currentProcessName(ctx: Context): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()?.let { return it }
        }
        val manager = ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val pid = Process.myPid()
        return manager?.runningAppProcesses?.firstOrNull { it.pid == pid }?.processName
    }
}
