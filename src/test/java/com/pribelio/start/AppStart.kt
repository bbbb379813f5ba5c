/*
 * Walks the app from its launcher intent as a first-time user would and records every screen it
 * reaches. A local back end runs for the length of the test. start() puts photos into the media
 * store, grants storage access and then loops: it resolves the current intent to one of this app's
 * activities, builds it, settles it, prints and draws it, and asks nextStartedActivity for the
 * intent that screen starts. The loop ends on an intent that leaves the app, a screen that starts
 * nothing within WAIT, or MAX_SCREENS. All timing goes through the shared main looper, whose clock
 * the helpers advance.
 */
package com.pribelio.start

import android.app.Activity
import android.Manifest
import android.app.Application
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pribelio.R
import com.pribelio.backend.LocalBackend
import com.pribelio.ui.BillingActivity
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * The start command, not a test (surefire leaves it out unless named):
 *
 *     mvn -B test -Dtest=AppStart
 *
 * Robolectric starts the app from the manifest as a phone would: AppApplication, then the launcher
 * activity (SplashActivity). Each activity a screen starts is started in turn (Splash -> the premium
 * offer after 2 s, which the user declines -> Album, ...). Every screen reached is printed, with its visible texts, and drawn with Robolectric's
 * native graphics into target/screens/NN-Name.png. The local back end from stubs/ serves the online
 * data, and ApiUrls is pointed at it. The phone holds a few photos (in its media store), and its
 * user has allowed storage access.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A common phone screen: 360 x 640 dp at 2x, so pictures are 720 x 1280
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    /**
     * Null until startBackend succeeds, so stopBackend skips the stop when the start failed.
     */
    private var backend: LocalBackend? = null

    @Before
    fun startBackend() {
        // This runs in @Before, so the back end is serving before start() builds the first
        // activity.
        backend = LocalBackend(File(BACKEND_DATA)).start().also {
            it.pointApiUrls()
            println("Back end: ${it.baseUrl} serving $BACKEND_DATA")
        }
    }

    @After
    fun stopBackend() {
        backend?.stop()
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        println("Application: ${app.javaClass.name}")
        val screens = File(SCREENS_DIR)
        // Clears the previous run's pictures, so the folder holds only this run's screens,
        // numbered from 01.
        screens.deleteRecursively()
        screens.mkdirs()

        // Photos and permission come before the launch, so the first screen that asks for media
        // already finds them.
        putPhotos(app)
        // As a user would on the system's permission dialog.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

        // This is null when the manifest has no launcher activity; the loop then never runs and 0
        // screens are reported.
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var count = 0
        // MAX_SCREENS ends the walk even when screens keep starting one another.
        while (intent != null && count < MAX_SCREENS) {
            val activityClass = activityClass(app, intent)
            if (activityClass == null) {
                // An intent for another app (share chooser, store page...): a phone leaves the app here.
                println("Leaves the app: $intent")
                break
            }
            // Only this app's activities are counted, so the number names the pictures 01, 02 and
            // so on.
            count++
            val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
            settle()
            showScreen(count, activity, screens)
            // A first look around: the user declines the first launch's premium offer.
            if (activity is BillingActivity) activity.findViewById<View>(R.id.billing_close).performClick()
            intent = nextStartedActivity(app)
        }
        println("Screens reached: $count (pictures in ${screens.path})")
    }

    /** Gives the screen's background loading a moment (real time) and runs what it posts back. */
    private fun settle() {
        // Ten rounds give worker threads about a second of real time. idle(Duration.ZERO) runs
        // only the main-looper tasks already due, without moving the looper's clock.
        repeat(SETTLE_STEPS) {
            Thread.sleep(100)
            idle(Duration.ZERO)
        }
    }

    /**
     * Three plain photos, saved as a camera app saves them: a row in the media store (Robolectric
     * runs a real one, which the album asks first), whose file is then written.
     */
    private fun putPhotos(app: Application) {
        val colors = listOf(Color.rgb(0xE5, 0x39, 0x35), Color.rgb(0x43, 0xA0, 0x47), Color.rgb(0x1E, 0x88, 0xE5))
        colors.forEachIndexed { i, color ->
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, "photo_${i + 1}.jpg")
                put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_DCIM}/Camera/")
            }
            // The media store assigns the file's location. If it refuses the row, the !! ends the
            // run.
            val uri = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
            // The DATA column gives that assigned path, and the JPEG is written there below.
            val path = app.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)!!
                .use { it.moveToFirst(); it.getString(0) }
            val bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
            bitmap.eraseColor(color)
            // The DCIM/Camera folder may not exist yet, and FileOutputStream does not create
            // folders.
            File(path).parentFile?.mkdirs()
            FileOutputStream(path).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            println("Photo: $path")
            // The first native decode sets up the graphics runtime's class references: done here, on
            // this thread, so that the album's worker threads don't race to do it (that once aborted the run).
            BitmapFactory.decodeFile(path)
        }
    }

    /** Lets the screen's own timers run (up to [WAIT]) until it starts another activity. */
    private fun nextStartedActivity(app: Application): Intent? {
        // waited counts looper time, not real time, so there are at most 5 s / 250 ms = 20 rounds.
        var waited = Duration.ZERO
        while (waited < WAIT) {
            // Each read removes the oldest started intent from the application's queue.
            val next = shadowOf(app).nextStartedActivity
            if (next != null) {
                // Any further ones started in the same step are only reported.
                generateSequence { shadowOf(app).nextStartedActivity }.forEach { println("  also started: $it") }
                println("  -> $next")
                return next
            }
            // Moves the looper clock 250 ms and runs what falls due, so a 2 s timer fires on the
            // eighth round.
            idle(STEP)
            waited += STEP
        }
        println("  (stays on this screen)")
        return null
    }

    /**
     * An explicit intent names its class, and an implicit one is resolved through the package
     * manager. Null means the intent leaves the app.
     */
    private fun activityClass(app: Application, intent: Intent): Class<out Activity>? {
        val name = intent.component?.className
            ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo?.name
            ?: return null
        // Only classes under the app's package name count as its own; any other class is treated
        // as another app.
        if (!name.startsWith(app.packageName)) return null
        return Class.forName(name).asSubclass(Activity::class.java)
    }

    private fun showScreen(index: Int, activity: Activity, dir: File) {
        val name = activity.javaClass.simpleName
        val root = activity.window.decorView
        println("Screen $index: $name${if (activity.isFinishing) " (finishing)" else ""}")
        val texts = visibleTexts(root)
        if (texts.isNotEmpty()) println("  texts: ${texts.joinToString(" | ")}")
        // Only a dialog that is still showing is listed; a dismissed one is skipped.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { println("  dialog: ${visibleTexts(it.window!!.decorView).joinToString(" | ")}") }
        // For example, screen 3 of SplashActivity gives 03-SplashActivity.png.
        val file = File(dir, "%02d-%s.png".format(index, name))
        try {
            draw(root, file)
            println("  picture: ${file.path}")
        } catch (e: Exception) {
            // Robolectric can't draw every view; the screen is still reached.
            println("  no picture: $e")
        }
    }

    private fun draw(root: View, file: File) {
        // A decor view that was never laid out has zero size, and createBitmap rejects that. The
        // view is therefore measured to the display, which is 720 x 1280 under the config.
        if (root.width == 0 || root.height == 0) {
            val metrics = root.resources.displayMetrics
            root.measure(
                View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, root.measuredWidth, root.measuredHeight)
        }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun visibleTexts(view: View): List<String> {
        // An invisible or gone view hides its whole subtree.
        if (view.visibility != View.VISIBLE) return emptyList()
        // Buttons and edit fields are TextViews too; blank texts are dropped.
        if (view is TextView) return listOfNotNull(view.text?.toString()?.trim()?.takeIf { it.isNotEmpty() })
        if (view is ViewGroup) return (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        return emptyList()
    }

    private fun idle(time: Duration) {
        // idleFor advances the looper clock by the given time and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(time)
    }

    companion object {
        private const val BACKEND_DATA = "stubs/backend-data"
        private const val SCREENS_DIR = "target/screens"
        private const val MAX_SCREENS = 10
        private const val SETTLE_STEPS = 10
        private val WAIT: Duration = Duration.ofSeconds(5)
        private val STEP: Duration = Duration.ofMillis(250)
    }
}
