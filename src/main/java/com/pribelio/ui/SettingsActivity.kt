package com.pribelio.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.TextView
import com.pribelio.R
import com.pribelio.app.Base2Activity
import com.pribelio.function.billing.BillingPrefs

/**
 * The settings screen: the app version and the premium state.
 */
class SettingsActivity : Base2Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        val version = try {
            packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }
        findViewById<TextView>(R.id.settings_version).text = getString(R.string.settings_version, version)
    }

    override fun onStart() {
        super.onStart()
        // Read on every start, so a purchase made on the billing screen shows on return.
        val state = getString(if (BillingPrefs.isPurchased()) R.string.settings_premium_yes else R.string.settings_premium_no)
        findViewById<TextView>(R.id.settings_premium).text = getString(R.string.settings_premium, state)
    }

    companion object {
        @JvmStatic
        fun start(context: Context) {
            val intent = Intent(context, SettingsActivity::class.java)
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
