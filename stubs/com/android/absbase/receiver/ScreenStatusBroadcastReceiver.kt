// Stand-in for the in-house base library's
// com.android.absbase.receiver.ScreenStatusBroadcastReceiver (no registry serves it): registers for
// the screen off / screen on / user present broadcasts while it has listeners and passes each on.
package com.android.absbase.receiver

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.android.absbase.App
import java.util.concurrent.CopyOnWriteArrayList

class ScreenStatusBroadcastReceiver private constructor() : BroadcastReceiver() {

    interface ScreenStatusListener {
        fun onScreenOff(context: Context, intent: Intent) {}

        fun onScreenOn(context: Context, intent: Intent) {}

        fun onUserPresent(context: Context, intent: Intent) {}
    }

    private val listeners = CopyOnWriteArrayList<ScreenStatusListener>()
    private var registeredWith: Context? = null

    @Synchronized
    fun addListener(listener: ScreenStatusListener) {
        if (!listeners.contains(listener)) listeners.add(listener)
        // Registered with the application context, so no activity is held; registered again
        // when the application changed since (a new process or test).
        val context = App.getContext()
        if (registeredWith !== context) {
            unregister()
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_USER_PRESENT)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Screen broadcasts come from the system, so the receiver need not be exported.
                context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(this, filter)
            }
            registeredWith = context
        }
    }

    @Synchronized
    fun removeListener(listener: ScreenStatusListener) {
        listeners.remove(listener)
        // The last listener gone, the receiver stops listening.
        if (listeners.isEmpty()) unregister()
    }

    private fun unregister() {
        try {
            registeredWith?.unregisterReceiver(this)
        } catch (ignored: IllegalArgumentException) {
            // That context had already dropped the receiver.
        }
        registeredWith = null
    }

    override fun onReceive(context: Context, intent: Intent) {
        for (listener in listeners) {
            when (intent.action) {
                Intent.ACTION_SCREEN_OFF -> listener.onScreenOff(context, intent)
                Intent.ACTION_SCREEN_ON -> listener.onScreenOn(context, intent)
                Intent.ACTION_USER_PRESENT -> listener.onUserPresent(context, intent)
            }
        }
    }

    companion object {
        private val instance = ScreenStatusBroadcastReceiver()

        @JvmStatic
        fun getInstance(): ScreenStatusBroadcastReceiver = instance

        @JvmStatic
        fun isScreenLocked(context: Context): Boolean {
            val keyguard = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
            return keyguard?.isKeyguardLocked ?: false
        }
    }
}
