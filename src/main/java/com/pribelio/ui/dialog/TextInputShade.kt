/*
 * Places a full-screen text-entry panel in its own window through WindowManager and reports the
 * entered text to a listener. On the first call, show() inflates the views and sets up the window
 * manager and layout params, and it reuses them afterwards. Each show() then stores the listener
 * and tag, fills and selects the text, adds the view and raises the keyboard. Cancel, confirm and
 * releasing the Back key all end in hide(), which lowers the keyboard, clears the listener and tag
 * and removes the view.
 */
package com.pribelio.ui.dialog

import android.content.Context
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RelativeLayout
import com.android.absbase.AppContext
import com.pribelio.R
import com.pribelio.ui.widget.CustomEditText
import com.pribelio.utils.KeyboardUtils

class TextInputShade : View.OnClickListener, CustomEditText.OnKeyUpListener {
    private var shadeView: RelativeLayout? = null
    private var cancelButton: View? = null
    private var confirmButton: View? = null
    private var inputField: CustomEditText? = null

    private var windowManager: WindowManager? = null
    private var layoutParams: WindowManager.LayoutParams? = null
    /**
     * The listener and tag live only between show() and hide(). Because hide() sets both to null,
     * any callback after that does nothing.
     */
    private var listener: TextInputListener? = null
    private var tag: Any? = null

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.cancel -> {
                listener?.onCancel()
                hide()
            }
            R.id.confirm -> {
                // The listener is called before hide(), because hide() clears both the listener
                // and the tag.
                listener?.onConfirm(inputField?.text.toString(), tag)
                hide()
            }
        }
    }

    /**
     * Releasing Back hides the panel without calling onCancel. Returning false reports the event
     * as not consumed.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            hide()
        }
        return false
    }

    fun show(context: Context, text: String?, l: TextInputListener?, tag: Any?) {
        // Views are inflated once, so later calls keep the click and key listeners set here.
        if (shadeView == null) {
            shadeView = LayoutInflater.from(context).inflate(R.layout.text_input_shade_layout,
                    null, false) as RelativeLayout
            cancelButton = shadeView?.findViewById<View>(R.id.cancel)
            cancelButton?.setOnClickListener(this)
            confirmButton = shadeView?.findViewById<View>(R.id.confirm)
            confirmButton?.setOnClickListener(this)

            inputField = shadeView?.findViewById(R.id.edit_text)
            inputField?.run {
                requestFocus()
                isFocusable = true
                isFocusableInTouchMode = true
                setOnKeyUpListener(this@TextInputShade)
            }
        }
        if (windowManager == null) {
            windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        }
        if (layoutParams == null) {
            val params = WindowManager.LayoutParams().apply {
                type = WindowManager.LayoutParams.TYPE_APPLICATION
                format = PixelFormat.RGBA_8888
                // FLAG_NOT_TOUCH_MODAL lets touches outside this window's bounds reach the windows
                // behind it.
                flags = WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                gravity = Gravity.LEFT or Gravity.TOP
                width = WindowManager.LayoutParams.MATCH_PARENT
                height = WindowManager.LayoutParams.MATCH_PARENT
                alpha = 1.0f
                // The window resizes when the on-screen keyboard appears.
                softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
            }
            layoutParams = params
        }
        listener = l
        this.tag = tag
        // A null text becomes an empty field. Selecting all lets new typing replace the prefilled
        // value.
        inputField?.setText(text ?: "")
        inputField?.selectAll()

        (shadeView?.parent as? ViewGroup)?.removeView(shadeView)
        // The view is first detached from any parent, because a view can have only one parent when
        // it is added.
        windowManager?.addView(shadeView, layoutParams)

        KeyboardUtils.showKeyboard(AppContext.getContext(), inputField)
    }

    fun hide() {
        KeyboardUtils.hideKeyboard(AppContext.getContext(), inputField)
        listener = null
        tag = null
        // The view is removed only if it was inflated. windowManager is set during that same first
        // show().
        shadeView?.let { windowManager?.removeView(shadeView) }
    }

    /**
     * onConfirm receives the field's text and the tag that was passed to the matching show().
     */
    interface TextInputListener {
        fun onCancel()
        fun onConfirm(newText: String, tag: Any?)
    }
}
