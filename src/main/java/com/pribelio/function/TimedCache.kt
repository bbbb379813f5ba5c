/*
 * Keeps values under string keys for a limited time. put stores a value and posts a delayed
 * message that removes the key, and take removes and returns an entry before that. Storing a key
 * again cancels its pending removal before scheduling a new one.
 */
package com.pribelio.function

import android.os.Handler
import android.os.Looper
import android.os.Message
import java.util.concurrent.ConcurrentHashMap

object TimedCache : Handler.Callback {
    private val cache: ConcurrentHashMap<String, Any> = ConcurrentHashMap()
    /**
     * The handler runs on the main looper, so expiry removals happen on the main thread.
     */
    private val handler: Handler = Handler(Looper.getMainLooper(), this)

    override fun handleMessage(message: Message?): Boolean {
        when (message?.what) {
            // Scheduled expiry of a cached entry
            1 -> {
                val key = message.obj as? String
                if (key != null) {
                    cache.remove(key)
                }
            }
        }
        // Returning true marks every message as handled, including other message codes.
        return true
    }

    private fun scheduleRemoval(key: String, delay: Long) {
        val message = Message.obtain()
        message.what = 1
        message.obj = key
        handler.sendMessageDelayed(message, delay)
    }

    fun put(key: String, data: Any, delay: Long) {
        cache[key] = data
        // The key's earlier expiry is dropped. Messages match their obj by identity, hence intern().
        handler.removeMessages(1, key.intern())
        scheduleRemoval(key.intern(), delay)
    }

    fun take(key: String): Any? {
        return cache.remove(key)
    }
}
