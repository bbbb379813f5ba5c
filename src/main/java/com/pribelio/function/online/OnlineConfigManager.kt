/*
 * Loads the back end's configuration and every list file it names, then hands the lists to
 * OnlineDataManager. fetch() queues refresh() on one daemon worker thread, so fetches never
 * overlap; refresh() can also be called directly, off the main thread. Everything is downloaded
 * and parsed before any state changes, so a failure leaves the earlier configuration and lists
 * untouched. On success, listeners are told on the main thread.
 */
package com.pribelio.function.online

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.pribelio.config.AppSettings
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * Fetches the online configuration from the back end (ApiUrls) and, through it, the lists that
 * OnlineDataManager holds. The configuration's "lists" object names the list file of each kind.
 */
class OnlineConfigManager private constructor() {

    interface OnlineDataListener {
        fun onOnlineDataLoaded()
    }

    private val listeners = CopyOnWriteArrayList<OnlineDataListener>()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single thread runs queued fetches one after another; it is a daemon so it doesn't keep the
     * process alive.
     */
    private val worker = Executors.newSingleThreadExecutor { r ->
        Thread(r, "online-config").apply { isDaemon = true }
    }

    /**
     * Volatile because the worker writes it while other threads read it through getConfig().
     */
    @Volatile
    private var config: JSONObject? = null

    // The last configuration fetched, or null before the first success.
    fun getConfig(): JSONObject? = config

    fun addListener(listener: OnlineDataListener) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: OnlineDataListener) {
        listeners.remove(listener)
    }

    /**
     * Fetches in the background; listeners hear of it on the main thread.
     */
    fun fetch() {
        worker.execute { refresh() }
    }

    /**
     * Reloads the configuration and the lists it names, on the calling thread (network: not the
     * main thread). A failed fetch keeps what was loaded before and returns false.
     */
    fun refresh(): Boolean {
        try {
            val json = JSONObject(readText(ApiUrls.buildUrl(CONFIG_SUFFIX)))
            val names = json.optJSONObject("lists")
            val lists = HashMap<String, JSONArray>()
            // Each key of lists is a kind, and its value names that kind's list file. A missing
            // lists object loads no lists but still counts as success.
            names?.keys()?.forEach { kind ->
                lists[kind] = JSONArray(readText(ApiUrls.buildUrl(names.getString(kind))))
            }
            // Saved only after every list has been downloaded and parsed.
            config = json
            // Missing keys pass 0 and -1 to AppSettings.
            AppSettings.setBillingCheck(
                json.optInt("billing_check_switch", 0),
                json.optInt("billing_check_value", -1)
            )
            // OnlineDataManager posts its own listener calls first, so on the main thread they run
            // before onOnlineDataLoaded below.
            OnlineDataManager.getInstance().update(lists)
        } catch (e: IOException) {
            Log.w(TAG, "refresh failed: $e")
            return false
        } catch (e: JSONException) {
            Log.w(TAG, "refresh: bad data: $e")
            return false
        }
        mainHandler.post {
            listeners.forEach { it.onOnlineDataLoaded() }
        }
        return true
    }

    companion object {
        private const val TAG = "OnlineConfigManager"
        const val CONFIG_SUFFIX = "config.json"
        private const val TIMEOUT_MS = 15000

        private val INSTANCE by lazy { OnlineConfigManager() }

        @JvmStatic
        fun getInstance(): OnlineConfigManager = INSTANCE

        internal fun readText(url: String): String {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS
                val code = connection.responseCode
                // Any status other than 200 becomes an IOException, which refresh() reports as a
                // failed fetch.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw IOException("HTTP $code for $url")
                }
                // The whole body is read and decoded as UTF-8.
                return connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            } finally {
                // Runs on success and on failure, freeing the connection.
                connection.disconnect()
            }
        }
    }
}
