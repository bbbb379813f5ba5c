package com.pribelio.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.Window
import com.pribelio.R

/**
 * Asks for the quality of the video to save; the choice goes to [Listener.onSave].
 */
class SaveDialog(context: Context) : Dialog(context), View.OnClickListener {

    private var listener: Listener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_save)
        findViewById<View>(R.id.quality_low).setOnClickListener(this)
        findViewById<View>(R.id.quality_medium).setOnClickListener(this)
        findViewById<View>(R.id.quality_high).setOnClickListener(this)
    }

    /** The activity's save listener (the name is the one its caller uses). */
    fun setTextInputListener(l: Listener?) {
        listener = l
    }

    override fun onClick(v: View) {
        val quality = when (v.id) {
            R.id.quality_low -> Quality.LOW
            R.id.quality_medium -> Quality.MEDIUM
            else -> Quality.HIGH
        }
        dismiss()
        listener?.onSave(quality)
    }

    interface Listener {
        fun onSave(quality: Quality)
    }

    /** The exported video's short side in pixels. */
    enum class Quality(val height: Int) {
        LOW(480),
        MEDIUM(720),
        HIGH(1080)
    }
}
