package com.pribelio.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.pribelio.AppPrefs
import com.pribelio.R
import com.pribelio.app.Base2Activity
import com.pribelio.function.billing.BillingManager
import com.pribelio.function.billing.BillingPrefs

/**
 * The premium offer: a buy button that asks BillingManager, then on to the next screen when one
 * was given.
 */
class BillingActivity : Base2Activity(), View.OnClickListener {
    private var next: Class<*>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_billing)
        next = intent.getSerializableExtra(EXTRA_NEXT) as? Class<*>
        if (savedInstanceState == null) {
            // Each showing of the offer counts as one trial, so the splash offers it only once.
            AppPrefs.AppSettings.addTrialCount()
        }
        findViewById<View>(R.id.billing_buy).setOnClickListener(this)
        findViewById<View>(R.id.billing_close).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.billing_buy -> buy()
            R.id.billing_close -> goNext()
        }
    }

    override fun onBackPressed() {
        goNext()
    }

    private fun buy() {
        if (BillingPrefs.isPurchased()) {
            Toast.makeText(this, R.string.billing_already_premium, Toast.LENGTH_SHORT).show()
            goNext()
            return
        }
        BillingManager.get().purchase(this, BillingManager.SKU_PREMIUM) { bought ->
            if (bought) {
                goNext()
            } else {
                Toast.makeText(this, R.string.billing_not_completed, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun goNext() {
        next?.let { startActivity(Intent(this, it)) }
        finish()
    }

    /**
     * Screens that want to hear about purchase changes implement this; BillingManager calls it on
     * the screen it was initialized with.
     */
    interface BillingCallbacks {
        fun onPurchasesUpdated(premium: Boolean) {}
    }

    companion object BillingLauncher {
        private const val EXTRA_NEXT = "next_activity"

        /** The offer, then next (when given; started without extras) once it is bought or declined. */
        @JvmStatic
        @JvmOverloads
        fun start(context: Context, source: String, next: Class<out Activity>? = null) {
            val intent = Intent(context, BillingActivity::class.java)
            next?.let { intent.putExtra(EXTRA_NEXT, it) }
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
