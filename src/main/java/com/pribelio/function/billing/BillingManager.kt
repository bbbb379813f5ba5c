/*
 * One shared BillingManager, got through get(), is bound to a screen by initialize and reads
 * purchases through the private StoreService. queryPurchases writes the premium state to
 * BillingPrefs and passes it to the bound screen when that screen implements
 * BillingActivity.BillingCallbacks. purchase queries again only after a buy succeeds. StoreService
 * owns no SKUs and its buy returns false, so queryPurchases always stores false and purchase
 * always reports false.
 */
package com.pribelio.function.billing

import android.app.Activity
import com.pribelio.ui.BillingActivity

/**
 * Talks to the store's billing service. No billing library is available to this build, so the
 * service is a stand-in: it is always reachable (paywalls stay in force), it owns no purchases,
 * and a purchase never goes through. Only a test's own BillingPrefs.setPurchased can set a purchase.
 */
class BillingManager private constructor() {
    private var activity: Activity? = null

    /** Binds the service to this screen; queryNow reads the owned purchases at once. */
    fun initialize(activity: Activity, queryNow: Boolean) {
        this.activity = activity
        if (queryNow) queryPurchases()
    }

    /**
     * Re-reads the owned purchases from the service and stores the premium state, then tells the
     * bound screen when it listens.
     */
    fun queryPurchases() {
        val premium = StoreService.ownedSkus().contains(SKU_PREMIUM)
        BillingPrefs.setPurchased(premium)
        (activity as? BillingActivity.BillingCallbacks)?.onPurchasesUpdated(premium)
    }

    /** Asks the service to buy sku; done(true) only when the purchase went through. */
    fun purchase(activity: Activity, sku: String, done: (Boolean) -> Unit) {
        val bought = StoreService.buy(activity, sku)
        // Only a successful buy triggers a new query, so a failed purchase leaves the stored state
        // unchanged.
        if (bought) queryPurchases()
        done(bought)
    }

    fun isBillingAvailable(): Boolean = StoreService.isReachable()

    /** Unbinds the screen so the manager keeps no reference to a destroyed activity. */
    fun release() {
        activity = null
    }

    /** The stand-in billing service: reachable, owns nothing, takes no payment. */
    private object StoreService {
        fun isReachable(): Boolean = true

        fun ownedSkus(): Set<String> = emptySet()

        @Suppress("UNUSED_PARAMETER")
        fun buy(activity: Activity, sku: String): Boolean = false
    }

    companion object {
        const val SKU_PREMIUM = "premium"

        /**
         * Created on the first get(); Kotlin's lazy synchronizes that creation by default, so
         * every caller gets the same instance.
         */
        private val instance: BillingManager by lazy { BillingManager() }

        @JvmStatic
        fun get(): BillingManager = instance
    }
}
