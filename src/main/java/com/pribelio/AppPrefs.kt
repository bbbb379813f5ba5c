/*
 * Keeps the launch count, the install time and the premium-offer (trial) count in the private
 * "app_prefs" SharedPreferences, fetched through App's context on every call. initialize counts
 * one launch and stamps the install time on the first one. The getters return 0 while nothing is
 * stored.
 */
package com.pribelio

import android.content.Context
import android.content.SharedPreferences
import com.android.absbase.App

/**
 * The app's own counters, kept in SharedPreferences.
 */
object AppPrefs {
    private const val PREFS_NAME = "app_prefs"

    private fun prefs(): SharedPreferences =
        App.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    object AppSettings {
        private const val KEY_LAUNCH_COUNT = "launch_count"
        private const val KEY_TRIAL_COUNT = "trial_count"
        private const val KEY_INSTALL_TIME = "install_time"

        /**
         * Counts one launch; the first launch also records the install time.
         */
        @JvmStatic
        fun initialize() {
            val prefs = prefs()
            val editor = prefs.edit()
            // A stored 0 means the time was never set, so it is written only on the first call and
            // later calls keep it.
            if (prefs.getLong(KEY_INSTALL_TIME, 0L) == 0L) {
                editor.putLong(KEY_INSTALL_TIME, System.currentTimeMillis())
            }
            // A stored 3 becomes 4; with nothing stored the count becomes 1.
            editor.putInt(KEY_LAUNCH_COUNT, prefs.getInt(KEY_LAUNCH_COUNT, 0) + 1)
            // apply updates the in-memory values at once and writes them to disk in the
            // background.
            editor.apply()
        }

        @JvmStatic
        fun getLaunchCount(): Int = prefs().getInt(KEY_LAUNCH_COUNT, 0)

        /** How many times the premium offer (the trial) has been shown. */
        @JvmStatic
        fun getTrialCount(): Int = prefs().getInt(KEY_TRIAL_COUNT, 0)

        @JvmStatic
        fun addTrialCount() {
            val prefs = prefs()
            // The trial count goes up by one in the same read-and-add way, for example from 0 to
            // 1.
            prefs.edit().putInt(KEY_TRIAL_COUNT, prefs.getInt(KEY_TRIAL_COUNT, 0) + 1).apply()
        }

        /** The time of the first launch in ms; 0 before initialize() has run. */
        @JvmStatic
        fun getInstallTime(): Long = prefs().getLong(KEY_INSTALL_TIME, 0L)
    }
}
