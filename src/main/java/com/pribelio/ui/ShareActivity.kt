package com.pribelio.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.pribelio.R
import com.pribelio.app.Base2Activity
import com.pribelio.function.TimedCache
import java.io.File

/**
 * The saved-video screen: shows the exported file and shares it through the platform's chooser.
 */
class ShareActivity : Base2Activity(), View.OnClickListener {
    private var filePath: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share)
        filePath = intent.getStringExtra(EXTRA_PATH) ?: ""
        val thumbnail = intent.getStringExtra(EXTRA_THUMB_KEY)?.let { TimedCache.take(it) as? Bitmap }
        thumbnail?.let { findViewById<ImageView>(R.id.share_thumb).setImageBitmap(it) }
        findViewById<TextView>(R.id.share_path).text = filePath
        findViewById<View>(R.id.share_share).setOnClickListener(this)
        findViewById<View>(R.id.share_home).setOnClickListener(this)
        // The chooser opens by itself only on the first creation, not after a recreation.
        if (savedInstanceState == null && intent.getBooleanExtra(EXTRA_SHARE, false)) {
            openChooser()
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.share_share -> openChooser()
            R.id.share_home -> goHome()
        }
    }

    override fun onBackPressed() {
        goHome()
    }

    private fun openChooser() {
        val file = File(filePath)
        if (!file.isFile) return
        // A file:// uri: AppApplication's StrictMode policy lets it leave the app.
        val send = Intent(Intent.ACTION_SEND)
        send.type = "video/*"
        send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(send, getString(R.string.share_chooser)))
    }

    /**
     * Back to the home screen after a save; MainActivity's "check_rg_dkdkfs" extra makes it ask
     * the interstitial gate on resume.
     */
    private fun goHome() {
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("check_rg_dkdkfs", true)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        finish()
    }

    companion object {
        private const val EXTRA_PATH = "file_path"
        private const val EXTRA_SHARE = "share"
        private const val EXTRA_THUMB_KEY = "thumb_key"
        private const val THUMB_CACHE_TTL_MS = 60_000L

        /**
         * Opens the screen for the exported file; share = true opens the chooser at once. The
         * thumbnail goes through TimedCache, as a bitmap may be too big for an intent.
         */
        @JvmStatic
        fun share(activity: Activity, thumbnail: Bitmap?, filePath: String, share: Boolean) {
            val intent = Intent(activity, ShareActivity::class.java)
            intent.putExtra(EXTRA_PATH, filePath)
            intent.putExtra(EXTRA_SHARE, share)
            if (thumbnail != null) {
                val key = "share_thumb_" + System.nanoTime()
                TimedCache.put(key, thumbnail, THUMB_CACHE_TTL_MS)
                intent.putExtra(EXTRA_THUMB_KEY, key)
            }
            activity.startActivity(intent)
        }
    }
}
