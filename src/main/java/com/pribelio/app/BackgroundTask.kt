/*
 * Runs one-shot startup work posted by AppApplication two seconds after onCreate in the main
 * process. The four steps run in order, and any Exception silently skips the remaining ones.
 */
package com.pribelio.app

import com.android.absbase.App
import com.pribelio.function.FunctionInitializer
import com.pribelio.function.online.OnlineConfigManager
import com.pribelio.function.resource.ResourceWarmer
import com.pribelio.function.guide.AppInitializer

internal object BackgroundTask : Runnable {
    override fun run() {
        try {
            AppInitializer.start()
            OnlineConfigManager.getInstance().refresh()
            FunctionInitializer.init()
            ResourceWarmer.warmUp(App.getContext())
        } catch (ignored: Exception) {
        }
    }
}
