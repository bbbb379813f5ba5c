/*
 * No-op listener registered with AdSdk by AppApplication; it never consumes an exception and
 * ignores each one reported.
 */
package com.pribelio.app

import com.android.absbase.helper.ExceptionObserver

internal class CrashListener : ExceptionObserver.Listener {
    override fun shouldConsume(thread: Thread, error: Throwable): Boolean = false
    override fun onException(thread: Thread, error: Throwable) {}
}
