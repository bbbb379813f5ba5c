/*
 * Stores whether premium is owned in the private "billing_prefs" SharedPreferences and works out
 * the offer state from that and from BillingManager. isOfferShown reads the trial count that
 * AppPrefs keeps.
 */
package com.pribelio.function.billing

import android.content.Context
import android.content.SharedPreferences
import com.android.absbase.App
import com.pribelio.AppPrefs

/**
 * What the app knows about the user's purchase, kept in SharedPreferences. Only
 * BillingManager.queryPurchases (from the store) and a test's own call set it.
 */
object BillingPrefs {
    private const val PREFS_NAME = "billing_prefs"
    private const val KEY_PREMIUM = "premium"

    private fun prefs(): SharedPreferences =
        App.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** True when premium is on offer: the store can be asked and nothing is purchased yet. */
    @JvmStatic
    fun isPremium(): Boolean = isBillingAvailable() && !isPurchased()

    /** True when the user owns premium. */
    @JvmStatic
    fun isPurchased(): Boolean = prefs().getBoolean(KEY_PREMIUM, false)

    @JvmStatic
    fun setPurchased(purchased: Boolean) {
        // apply changes the in-memory value at once, so the next isPurchased and isPremium calls
        // already see it.
        prefs().edit().putBoolean(KEY_PREMIUM, purchased).apply()
    }

    /** True once the premium offer has been shown (BillingActivity counts it as a trial). */
    @JvmStatic
    fun isOfferShown(): Boolean = AppPrefs.AppSettings.getTrialCount() > 0

    /** True when the billing service can be asked, so a paywall can be offered. */
    @JvmStatic
    fun isBillingAvailable(): Boolean = BillingManager.get().isBillingAvailable()
}
