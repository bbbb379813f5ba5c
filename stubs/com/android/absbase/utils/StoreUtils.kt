// Stand-in for the in-house base library's com.android.absbase.utils.StoreUtils (no registry
// serves it): opens an app's page in the store app, or in a browser when no store app is there.
package com.android.absbase.utils

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.android.absbase.App

object StoreUtils {
    @JvmStatic
    fun openStorePage(packageName: String) {
        val context = App.getContext()
        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(market)
        } catch (e: ActivityNotFoundException) {
            val web = Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                context.startActivity(web)
            } catch (ignored: ActivityNotFoundException) {
                // Neither a store nor a browser: nothing can show the page.
            }
        }
    }
}
