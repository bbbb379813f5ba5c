package com.pribelio.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.widget.EditText

/**
 * An EditText that hands key-up events (Back in particular, which the IME would otherwise eat)
 * to a listener first.
 */
class CustomEditText @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : EditText(context, attrs) {

    private var keyUpListener: OnKeyUpListener? = null

    fun setOnKeyUpListener(l: OnKeyUpListener?) {
        keyUpListener = l
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_UP && keyUpListener?.onKeyUp(keyCode, event) == true) {
            return true
        }
        return super.onKeyPreIme(keyCode, event)
    }

    interface OnKeyUpListener {
        fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean
    }
}
