package com.pribelio.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import android.widget.RelativeLayout
import com.android.absbase.utils.HandlerUtils
import com.pribelio.AppPrefs
import com.pribelio.R
import com.pribelio.function.billing.BillingPrefs

class SplashActivity : Activity() {
    private var splashLayout: RelativeLayout? = null
    private val openNext = Runnable { openNextScreen() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        AppPrefs.AppSettings.initialize()
        setupSplashView()
    }

    private fun setupSplashView() {
        // A ViewStub inflates only once, replacing itself, and the cast requires the stub's layout
        // to have a RelativeLayout root.
        splashLayout = findViewById<ViewStub>(R.id.viewstub_splash).inflate() as RelativeLayout
        val backgroundImageView = splashLayout!!.findViewById<ImageView>(R.id.iv_background)
        
        // Hide background image
        backgroundImageView?.visibility = View.GONE

        // Navigate after 2 seconds
        HandlerUtils.MAIN.postDelayed(openNext, 2000L)
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun onResume() {
        super.onResume()
    }

    private fun openNextScreen() {
        // The billing screen opens only when isPremium() is true, the launch count is exactly 1 and
        // the trial count is below 1; AlbumActivity is passed as the screen to follow.
        if (BillingPrefs.isPremium() && AppPrefs.AppSettings.getLaunchCount() == 1 && AppPrefs.AppSettings.getTrialCount() < 1) {
            BillingActivity.BillingLauncher.start(this, "splash", AlbumActivity::class.java)
        } else {
            AlbumActivity.AlbumLauncher.launch(this, null, true)
        }
        // Finishing keeps Back from returning to the splash.
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Leaving before the 2 s are up opens nothing.
        HandlerUtils.MAIN.removeCallbacks(openNext)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }
}
