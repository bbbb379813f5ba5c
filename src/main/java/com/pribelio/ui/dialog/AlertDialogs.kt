/*
 * Shows a confirmation dialog built from string resources, with the platform dialog's content
 * replaced by a custom layout. Each of the two buttons runs its optional callback and then closes
 * the dialog.
 */
package com.pribelio.ui.dialog

import android.content.Context
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.TextView

object AlertDialogs {
    fun show(context: Context, titleResId: Int, detailResId: Int,
             btnCancelResId: Int, btnOkResId: Int, okListener: (() -> Unit)? = null,
             cancelListener: (() -> Unit)? = null) {

        val dialog = AlertDialog.Builder(context).create()
        // The window's content is replaced only after show(), so the views looked up below come
        // from the custom layout.
        dialog.show()
        val window = dialog.window!!
        window.setContentView(com.pribelio.R.layout.layout_alert_dialog)
        val title = window.findViewById<TextView>(com.pribelio.R.id.title)
        val detail = window.findViewById<TextView>(com.pribelio.R.id.detail)
        val btnCancel = window.findViewById<TextView>(com.pribelio.R.id.btn_cancel)
        val btnOk = window.findViewById<TextView>(com.pribelio.R.id.btn_ok)
        // -1 means "no title": the view is set to GONE so it takes no space.
        if (titleResId == -1) {
            title.visibility = View.GONE
        } else {
            title.setText(titleResId)
        }

        if (detailResId == -1) {
            detail.visibility = View.GONE
        } else {
            detail.setText(detailResId)
        }

        btnCancel.setText(btnCancelResId)
        btnCancel.setOnClickListener {
            cancelListener?.invoke()
            dialog.dismiss()
        }
        btnOk.setText(btnOkResId)
        btnOk.setOnClickListener {
            okListener?.invoke()
            dialog.dismiss()
        }
        // The Back key still closes the dialog, but without calling cancelListener, while touches
        // outside the dialog are ignored.
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(false)
    }
}
