/*
 * Helpers that bring up the app's online state for UI tests and then read or click the editor's
 * bottom rows. online() starts the local back end from the stub data and points API URLs at it. It
 * installs the manifest providers, registers storage figures for the files dir, and runs one
 * config refresh on a worker thread. It joins that thread and drains the main looper before
 * returning, so the list callbacks have already landed. The row helpers read holders from the tags
 * of the children, and clickTab finds a visible tab by its label, clicks it and drains the looper
 * so the click's posted work has run.
 */
package com.pribelio.editor

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pribelio.R
import com.pribelio.backend.LocalBackend
import com.pribelio.function.online.OnlineConfigManager
import com.pribelio.shadows.ManifestProviders
import com.pribelio.ui.ItemViewHolder
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import java.io.File

/** The editor's bottom rows as the user sees them: the main row's holders and the visible tabs beside it. */
object EditorUi {
    /** The back end up, downloads possible, and the online lists loaded as the app's start loads them. */
    fun online(): LocalBackend {
        val backend = LocalBackend(File("stubs/backend-data")).start()
        backend.pointApiUrls()
        ManifestProviders.install()
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().filesDir, 100000, 100000, 100000)
        // join() makes sure the refresh has ended before idle() below runs whatever it posted to
        // the main thread.
        Thread { OnlineConfigManager.getInstance().refresh() }.apply { start(); join() }
        shadowOf(Looper.getMainLooper()).idle()
        return backend
    }

    fun row(activity: Activity): List<ItemViewHolder> {
        val layout = activity.findViewById<ViewGroup>(R.id.bottom_fun_layout)
        // Children with no ItemViewHolder tag are dropped, so an index in this list need not match
        // the child's index in the layout.
        return (0 until layout.childCount).mapNotNull { layout.getChildAt(it).tag as? ItemViewHolder }
    }

    fun rowTexts(activity: Activity): List<String> = row(activity).map { it.textView?.text?.toString() ?: "" }

    private val TAB_IDS = listOf(R.id.bottom_tab_item_back, R.id.bottom_tab_item_left_1, R.id.bottom_tab_item_left_2,
        R.id.bottom_tab_item_right_1, R.id.bottom_tab_item_right_2, R.id.bottom_tab_item_right_3,
        R.id.bottom_tab_item_right_4, R.id.bottom_tab_item_right_5, R.id.bottom_tab_item_right_6)

    /**
     * The order follows TAB_IDS, not the layout, and tabs that are not VISIBLE are left out.
     */
    private fun tabs(activity: Activity): List<View> =
        TAB_IDS.map { activity.findViewById<View>(it) }.filter { it.visibility == View.VISIBLE }

    private fun label(tab: View) = (tab.findViewById<View>(R.id.text_view) as? TextView)?.text?.toString() ?: ""

    fun tabTexts(activity: Activity): List<String> = tabs(activity).map { label(it) }

    fun clickTab(activity: Activity, textRes: Int) {
        val text = activity.getString(textRes)
        // The failure lists the visible labels, so a wrong string shows what was there instead.
        val tab = tabs(activity).firstOrNull { label(it) == text } ?: throw AssertionError("no tab \"$text\" in ${tabTexts(activity)}")
        assertTrue(tab.performClick())
        shadowOf(Looper.getMainLooper()).idle()
    }
}
