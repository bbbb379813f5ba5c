/*
 * Shows an export overlay whose progress is driven by elapsed time, not by the exporter. show
 * resets the bar to 0, and startProgress records a start time and posts a ticker. Every 100 ms the
 * ticker maps the elapsed uptime through fakePercent into both the bar and the text. showComplete,
 * hide, release and detaching stop it. The ticker and the delayed hide are Runnables posted on
 * this view itself, so each entry point removes the one it reposts first, which keeps a single
 * chain of each pending.
 */
package com.pribelio.ui.widget

import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.pribelio.R

/**
 * The export overlay (root of the saving_view stub): a progress that advances with time while
 * the export runs (the exporter reports no percentage), a cancel button, and a "done" state.
 */
class SavingVideoView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private var progressBar: ProgressBar? = null
    private var progressText: TextView? = null
    private var cancelButton: View? = null
    /**
     * Uptime at the last startProgress. The ticker measures elapsed time from it, so a second
     * start begins again at 0%.
     */
    private var startedAt = 0L
    private var timeout = 0L
    private var second = 0L

    private val ticker = object : Runnable {
        override fun run() {
            setPercent(fakePercent(SystemClock.uptimeMillis() - startedAt, timeout, second))
            // Reposts itself until something removes it. startProgress removes it before posting,
            // so two ticker chains never run side by side.
            postDelayed(this, TICK_MS)
        }
    }
    private val hideRunnable = Runnable { visibility = View.GONE }

    init {
        // A clickable FrameLayout consumes the touches that land on it, so taps on the overlay
        // don't reach the views underneath.
        isClickable = true
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        progressBar = findViewById(R.id.saving_progress)
        progressText = findViewById(R.id.saving_text)
        cancelButton = findViewById(R.id.saving_cancel)
    }

    fun setCancelClickListener(l: View.OnClickListener?) {
        cancelButton?.setOnClickListener(l)
    }

    fun show() {
        // A delayed hide still pending from an earlier hide(delay) would otherwise make the
        // freshly shown overlay vanish.
        removeCallbacks(hideRunnable)
        cancelButton?.visibility = View.VISIBLE
        visibility = View.VISIBLE
        setPercent(0)
    }

    /**
     * Progress reaches 90% after [timeout] ms and 99% after [second] ms more, then waits there
     * for [showComplete].
     */
    fun startProgress(timeout: Long, second: Long) {
        this.timeout = timeout
        this.second = second
        startedAt = SystemClock.uptimeMillis()
        removeCallbacks(ticker)
        post(ticker)
    }

    fun hide(delay: Long = 0L) {
        removeCallbacks(ticker)
        removeCallbacks(hideRunnable)
        // A delay of 0 or below hides at once, on the calling thread.
        if (delay > 0) postDelayed(hideRunnable, delay) else hideRunnable.run()
    }

    /**
     * Shows 100% and the done text, then runs [then] after a short pause.
     */
    fun showComplete(then: Runnable?) {
        removeCallbacks(ticker)
        setPercent(100)
        progressText?.setText(R.string.saving_video_complete)
        cancelButton?.visibility = View.INVISIBLE
        // The callback runs COMPLETE_MS later. The overlay itself stays visible until someone
        // calls hide.
        then?.let { postDelayed(it, COMPLETE_MS) }
    }

    fun release() {
        removeCallbacks(ticker)
        removeCallbacks(hideRunnable)
    }

    private fun setPercent(percent: Int) {
        progressBar?.progress = percent
        progressText?.text = resources.getString(R.string.saving_video_progress, percent)
    }

    override fun onDetachedFromWindow() {
        release()
        super.onDetachedFromWindow()
    }

    companion object {
        private const val TICK_MS = 100L
        private const val COMPLETE_MS = 500L

        /**
         * E.g. timeout 10000, second 5000: 4500 ms gives 40, 10000 gives 90, 12500 gives 94,
         * and 15000 or more gives 99.
         */
        fun fakePercent(elapsed: Long, timeout: Long, second: Long): Int {
            // Integer division truncates, so each step of the percent needs a full share of the
            // band. With timeout 0 or below, the 90 to 99 band starts at elapsed 0: for example,
            // timeout 0, second 1000 and elapsed 500 give 90 + 4500 / 1000 = 94.
            if (elapsed <= 0) return 0
            if (timeout > 0 && elapsed < timeout) return (90 * elapsed / timeout).toInt()
            val extra = elapsed - maxOf(timeout, 0L)
            if (second <= 0 || extra >= second) return 99
            return (90 + 9 * extra / second).toInt()
        }
    }
}
