/*
 * Stores the billing-check switch and value from the online configuration in the private
 * "online_settings" SharedPreferences. setBillingCheck writes both, and the getters read them back
 * with their defaults.
 */
package com.pribelio.config

import android.content.Context
import android.content.SharedPreferences
import com.android.absbase.App

/**
 * Switches that come with the online configuration, kept in SharedPreferences so the last
 * fetched values hold until the next fetch.
 */
object AppSettings {
    private const val PREFS_NAME = "online_settings"
    private const val KEY_BILLING_CHECK_SWITCH = "billing_check_switch"
    private const val KEY_BILLING_CHECK_VALUE = "billing_check_value"

    private fun prefs(): SharedPreferences =
        App.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** 1 turns on the purchase re-check on the home screen; off until a config says so. */
    @JvmStatic
    fun getBillingCheckSwitch(): Int = prefs().getInt(KEY_BILLING_CHECK_SWITCH, 0)

    /**
     * -1 while no configuration has set a value.
     */
    @JvmStatic
    fun getBillingCheckValue(): Int = prefs().getInt(KEY_BILLING_CHECK_VALUE, -1)

    /** Called with the fetched configuration's values. */
    @JvmStatic
    fun setBillingCheck(switch: Int, value: Int) {
        // Both keys go through one editor and one apply, so they are updated together.
        prefs().edit()
            .putInt(KEY_BILLING_CHECK_SWITCH, switch)
            .putInt(KEY_BILLING_CHECK_VALUE, value)
            .apply()
    }
}
