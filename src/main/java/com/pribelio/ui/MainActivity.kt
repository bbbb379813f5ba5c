/*
 * Runs the app's home screen. It turns taps on the header icons, the edit row and three function
 * tiles into launches of other screens, and it shows a guide video on demand. onCreate builds the
 * views, initializes billing and registers the screen-status and online-config listeners, which
 * onDestroy removes. Each onStart re-checks premium state, purchases and storage access, and
 * fetches online config only once storage can be read. The permission callbacks, the screen events
 * and the online-config event then start or stop the lazily inflated guide video.
 */
package com.pribelio.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import com.android.absbase.receiver.ScreenStatusBroadcastReceiver
import com.android.permissions.compat.PermissionCallbacks
import com.android.permissions.compat.PermissionManager
import com.android.permissions.compat.PermissionProvider
import com.pribelio.R
import com.pribelio.app.Base2Activity
import com.pribelio.config.AppSettings
import com.pribelio.function.billing.BillingManager
import com.pribelio.function.billing.BillingPrefs
import com.pribelio.function.online.OnlineConfigManager
import com.pribelio.ui.widget.BulingBulingDrawable
import com.pribelio.ui.widget.GuideVideoView
import java.io.File

class MainActivity :
        Base2Activity(),
        View.OnClickListener,
        PermissionCallbacks,
        BillingActivity.BillingCallbacks {

    private lateinit var ivSetting: ImageView
    private lateinit var ivBilling: ImageView
    private lateinit var ivExplain: ImageView

    private lateinit var llEdit: LinearLayout

    private var guideVideoView: GuideVideoView? = null

    private var lastBackPressTime: Long = 0

    /**
     * Set from the launching intent in onCreate and used once in onResume, which clears it so
     * later resumes skip the interstitial.
     */
    private var shouldCheckInterstitial = false
    // Billing Manager
    private val billingManager: BillingManager = BillingManager.get()
    // Permission Manager
    private val permissionManager: PermissionManager = PermissionProvider.get()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // If the intent or the extra is absent, the field keeps its default of false.
        shouldCheckInterstitial = intent?.getBooleanExtra("check_rg_dkdkfs", shouldCheckInterstitial) ?: shouldCheckInterstitial

        initViews()

        // Runs in onCreate, before onStart's checkBilling can call queryPurchases on the same
        // manager.
        billingManager.initialize(this, false)
        // Both listeners are held in fields, so onDestroy removes the same instances that are
        // added here.
        ScreenStatusBroadcastReceiver.getInstance().addListener(screenStatusListener)
        OnlineConfigManager.getInstance().addListener(onlineListener)
    }

    private fun initViews() {
        ivSetting = findViewById(R.id.iv_setting)
        ivSetting.setOnClickListener(this)

        ivBilling = findViewById(R.id.iv_billing)
        ivBilling.setOnClickListener(this)
        val bulingBulingDrawable =
            BulingBulingDrawable(resources, resources.getDrawable(R.drawable.icon_setting_premium))
        ivBilling.setImageDrawable(bulingBulingDrawable)

        ivExplain = findViewById(R.id.iv_explain)
        ivExplain.setOnClickListener(this)

        llEdit = findViewById(R.id.ll_fun_edit)
        llEdit.setOnClickListener(this)
        // The three tiles share this background but each gets its own icon, label and text color;
        // every click reaches onClick, which tells them apart by view id.
        val funItemBgColor = resources.getColor(R.color.main_fun_background_color)
        ItemViewHolder.create(this, findViewById<ViewGroup>(R.id.btn_fun_album)).apply {
            this.setOnClickListener(this@MainActivity)

            this.setImageResource(R.drawable.icon_main_slideshow)
            this.setText(R.string.main_fun_slideshow)
            this.setTextColor(resources.getColor(R.color.main_fun_slideshow_text_color))
            this.setTextSize(10f)
            this.setRootBackgroundColor(funItemBgColor)
        }
        ItemViewHolder.create(this, findViewById<ViewGroup>(R.id.btn_fun_music)).apply {
            this.setOnClickListener(this@MainActivity)

            this.setImageResource(R.drawable.icon_main_music)
            this.setText(R.string.main_fun_music)
            this.setTextColor(resources.getColor(R.color.main_fun_music_text_color))
            this.setTextSize(10f)
            this.setRootBackgroundColor(funItemBgColor)
        }
        ItemViewHolder.create(this, findViewById<ViewGroup>(R.id.btn_fun_size)).apply {
            this.setOnClickListener(this@MainActivity)

            this.setImageResource(R.drawable.icon_main_size)
            this.setText(R.string.main_fun_size)
            this.setTextColor(resources.getColor(R.color.main_fun_size_text_color))
            this.setTextSize(10f)
            this.setRootBackgroundColor(funItemBgColor)
        }
    }

    override fun onStart() {
        super.onStart()
        // Re-evaluated each time the activity becomes visible, so a change in premium state shows
        // up on return to this screen.
        if (BillingPrefs.isPremium()) {
            ivBilling.visibility = View.VISIBLE
        } else {
            ivBilling.visibility = View.GONE
        }

        checkBilling()

        // If the permission is missing, it is requested. If it is granted, online config is
        // fetched only while external storage is readable. On SDK M or lower an unreadable
        // directory opens app settings, while above M the fetch is simply skipped.
        if (!permissionManager.checkPermissions(this, *storagePermissions))
            requestStoragePermission()
        else {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                if (!canReadExternalStorage()) {
                    permissionManager.openAppSettings(this)
                } else {
                    OnlineConfigManager.getInstance().fetch()
                }
            } else if (canReadExternalStorage()) {
                OnlineConfigManager.getInstance().fetch()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs at most once per creation because the flag is reset right after the gate is shown.
        if (shouldCheckInterstitial) {
            InterstitialGate.Builder().show(this)
            shouldCheckInterstitial = false
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        ScreenStatusBroadcastReceiver.getInstance().removeListener(screenStatusListener)
        OnlineConfigManager.getInstance().removeListener(onlineListener)
        billingManager.release()
        guideVideoView?.release()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The manager receives this activity as its callback target and reports through
        // onPermissionsGranted or onPermissionsDenied.
        permissionManager.onRequestResult(requestCode, permissions, grantResults, this)
    }

    private fun requestStoragePermission() {
        permissionManager.requestPermissions(
            this,
            resources.getString(R.string.tips_ration_storate),
            2,
            *storagePermissions
        )
    }

    /**
     * Property initializers run during construction, so this array is ready before any lifecycle
     * method reads it, even though it is declared after its first use.
     */
    private val storagePermissions =
        arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
        )

    /**
     * Any failure counts as unreadable, which makes callers skip the fetch or ask for access
     * again.
     */
    private fun canReadExternalStorage(): Boolean {
        return try {
            File(Environment.getExternalStorageDirectory().absolutePath).canRead()
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Settings open only when the manager says a rationale can be shown; otherwise a denial has no
     * further effect here.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        if (permissionManager.shouldShowRationale(this, *storagePermissions))
            permissionManager.openAppSettings(this)
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        // Being granted is not enough: the fetch also needs the storage root to be readable.
        if (canReadExternalStorage()) {
            OnlineConfigManager.getInstance().fetch()
        }
    }

    override fun onSettingsReturned() {
        // Only asks again here; the fetch is left to the grant callback and the next onStart.
        if (!canReadExternalStorage()) requestStoragePermission()
    }

    override fun onClick(v: View?) {
        // A null view matches no branch. The edit row and the album tile both pass funType 0 but
        // differ in mode, while the music and size tiles share MODE_ALL and differ by funType.
        when (v?.id) {
            R.id.iv_setting -> SettingsActivity.start(this)
            R.id.iv_billing -> BillingActivity.start(this, "main")
            R.id.iv_explain -> setGuideVisibility(true)
            R.id.btn_fun_album -> AlbumActivity.start(this, "main", false, mode = AlbumActivity.MODE_PHOTO, funType = 0)
            R.id.btn_fun_music -> AlbumActivity.start(this, "main", false, mode = AlbumActivity.MODE_ALL, funType = 1)
            R.id.btn_fun_size -> AlbumActivity.start(this, "main", false, mode = AlbumActivity.MODE_ALL, funType = 2)
            R.id.ll_fun_edit -> AlbumActivity.start(this, "main", false, mode = AlbumActivity.MODE_ALL, funType = 0)
        }
    }

    /**
     * Inflates the stub only on the first request to show. A request to hide before that finds a
     * null view and does nothing.
     */
    private fun setGuideVisibility(visibility: Boolean) {
        if (guideVideoView == null && visibility) {
            val guideVideoViewStub = findViewById<ViewStub>(R.id.guide_video_view)
            // A ViewStub can inflate only once, so the result is kept in the field and later calls
            // reuse it.
            guideVideoView = guideVideoViewStub.inflate() as GuideVideoView
            guideVideoView?.setCancelClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        setGuideVisibility(false)
                    }
                }
            )
        }

        if (visibility) {
            guideVideoView?.visibility = View.VISIBLE
            guideVideoView?.start()
        } else {
            guideVideoView?.visibility = View.GONE
            guideVideoView?.stop()
        }
    }

    /**
     * An open guide closes first. Otherwise two presses within 2000 ms exit: a press at 10000
     * shows the toast, and a press at 11500 (difference 1500) exits. A press at 12500 instead
     * (difference 2500) shows the toast again and resets the time.
     */
    override fun onBackPressed() {
        if (guideVideoView?.visibility == View.VISIBLE) {
            setGuideVisibility(false)
        } else {
            if ((System.currentTimeMillis() - lastBackPressTime < 2000)) {
                super.onBackPressed()
            } else {
                Toast.makeText(this.baseContext, R.string.click_again_to_exit, Toast.LENGTH_SHORT)
                    .show()
                lastBackPressTime = System.currentTimeMillis()
            }
        }
    }

    /**
     * Purchases are queried only when the switch equals exactly 1 and the check value is zero or
     * more.
     */
    private fun checkBilling() {
        if (AppSettings.getBillingCheckSwitch() == 1 &&
            AppSettings.getBillingCheckValue() >= 0
        ) {
            billingManager.queryPurchases()
        }
    }

    /**
     * Screen off pauses the guide. Screen on resumes it only if the device is not locked, and
     * user-present (after unlock) resumes it.
     */
    private var screenStatusListener: ScreenStatusBroadcastReceiver.ScreenStatusListener =
        object : ScreenStatusBroadcastReceiver.ScreenStatusListener {
            override fun onScreenOff(context: Context, intent: Intent) {
                super.onScreenOff(context, intent)
                updateGuideVideo(false)
            }

            override fun onScreenOn(context: Context, intent: Intent) {
                super.onScreenOn(context, intent)
                if (!ScreenStatusBroadcastReceiver.isScreenLocked(this@MainActivity)) {
                    updateGuideVideo(true)
                }
            }

            override fun onUserPresent(context: Context, intent: Intent) {
                super.onUserPresent(context, intent)
                updateGuideVideo(true)
            }
        }

    /**
     * Playback resumes only when asked to and the guide is already shown; every other case stops
     * it, so a hidden guide never plays. It does nothing before the first inflation.
     */
    private fun updateGuideVideo(visible: Boolean) {
        val view = guideVideoView
        if (view != null) {
            if (visible && view.visibility == View.VISIBLE) {
                view.start()
            } else {
                view.stop()
            }
        }
    }

    /**
     * A finished online-config load restarts the guide video if it is on screen.
     */
    private var onlineListener: OnlineConfigManager.OnlineDataListener =
        object : OnlineConfigManager.OnlineDataListener {
            override fun onOnlineDataLoaded() {
                updateGuideVideo(true)
            }
        }

    companion object {
        private val TAG = MainActivity::class.java.simpleName
    }
}
