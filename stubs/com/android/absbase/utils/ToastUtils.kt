// Stand-in for the in-house base library's com.android.absbase.utils.ToastUtils (no registry
// serves it): short toasts, shown on the main thread whichever thread asks.
package com.android.absbase.utils

import android.content.Context
import android.os.Looper
import android.widget.Toast
import com.android.absbase.App

class ToastUtils {
    companion object {
        @JvmStatic
        fun show(text: String) = show(App.getContext(), text)

        @JvmStatic
        fun show(context: Context, text: String) {
            val appContext = context.applicationContext ?: context
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show()
            } else {
                HandlerUtils.MAIN.post { Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show() }
            }
        }
    }
}
