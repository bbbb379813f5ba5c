/*
 * Helpers shared by the shell tests. They drive the main looper on Robolectric's fake clock, poll
 * in real time for work done on other threads, and take and open started activities. They also
 * write a small PNG, set the interstitial show counter, and start a stub back end on a temporary
 * copy of its data. Callers must stop that back end themselves.
 */
package com.pribelio.shell

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import com.ads.core.interstitial.InterstitialBase
import com.pribelio.backend.LocalBackend
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

/** Runs the main looper's tasks due within ms (fake clock). */
internal fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Background loads post back to the main thread: lets real time pass until cond holds. */
internal fun waitUntil(timeoutMs: Long = 10000, cond: () -> Boolean): Boolean {
    // The deadline uses wall-clock time because loads finish on real threads. Each 20 ms pass
    // first runs pending main-thread tasks, then tests cond, so the 10000 ms default allows about
    // 500 passes.
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        idle()
        if (cond()) return true
        Thread.sleep(20)
    }
    // One last idle and check after the deadline, so a result that arrived during the final sleep
    // still counts.
    idle()
    return cond()
}

/**
 * Takes the next started intent from Robolectric's record and removes it, so each intent is seen
 * once. Returns null when none is left.
 */
internal fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

/** Starts the activity an intent names, as the platform would (created, started, resumed). */
internal fun <T : Activity> open(intent: Intent): T {
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<T>
    return Robolectric.buildActivity(type, intent).setup().get()
}

internal fun writePng(file: File): File {
    file.parentFile?.mkdirs()
    // A 32×24 ARGB_8888 bitmap filled red. PNG is lossless, so the quality of 100 has no effect.
    val bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(Color.RED)
    FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}

/** The stand-in's show counter is process-wide (Robolectric keeps statics across tests): set it. */
internal fun setInterstitialShows(count: Int) {
    // The field is static, hence get(null). The AtomicInteger is set in place, not replaced.
    val field = InterstitialBase::class.java.getDeclaredField("showCount").apply { isAccessible = true }
    (field.get(null) as AtomicInteger).set(count)
}

/** The stub back end serving a copy of its data with config.json's keys changed by edit. */
internal fun startBackend(edit: (JSONObject) -> Unit): LocalBackend {
    val dir = Files.createTempDirectory("t-shell-backend").toFile()
    // The path is relative to the working directory. edit changes only the copy, never the shared
    // stub data.
    File("stubs/backend-data").copyRecursively(dir)
    val config = File(dir, "config.json")
    // The edited JSON is written back before the server starts, so the first request already sees
    // it.
    config.writeText(JSONObject(config.readText()).also(edit).toString())
    return LocalBackend(dir).start().also { it.pointApiUrls() }
}
