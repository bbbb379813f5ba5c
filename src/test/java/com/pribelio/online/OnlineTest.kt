/*
 * Exercises the online side against a local back end that serves a temporary copy of the stub
 * data, so tests can edit or remove served files. A refresh runs on a worker thread that the test
 * joins, and then the main looper is drained. Callbacks that come from other threads are awaited
 * with settle(), which alternates draining and short sleeps for up to ten seconds. The shared
 * recorder turns download callbacks into strings, so tests can check their order: start, then
 * percentages, then finish or error. After each test the back end stops and the copy is deleted.
 */
package com.pribelio.online

import android.graphics.Color
import android.os.Looper
import com.pribelio.R
import com.pribelio.backend.LocalBackend
import com.pribelio.config.AppSettings
import com.pribelio.function.FunctionInitializer
import com.pribelio.function.IntRangeList
import com.pribelio.function.TimedCache
import com.pribelio.function.download.DownloadInfo
import com.pribelio.function.download.DownloadManager
import com.pribelio.function.download.DownloadTask
import com.pribelio.function.download.OnlineDownloader
import com.pribelio.function.guide.AppInitializer
import com.pribelio.function.guide.GuideTutorials
import com.pribelio.function.online.OnlineConfigManager
import com.pribelio.function.online.OnlineDataManager
import com.pribelio.function.online.OnlineEffectBean
import com.pribelio.function.online.OnlineEffectInfo
import com.pribelio.function.online.OnlineItem
import com.pribelio.function.online.listener.DownloadListener
import com.pribelio.function.overlay.theme.ThemeLoadListener
import com.pribelio.function.overlay.theme.ThemeManager
import com.pribelio.function.resource.ResourceRegistry
import com.pribelio.function.resource.ResourceWarmer
import com.pribelio.shadows.ManifestProviders
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import java.time.Duration

/** Online config and lists, tutorials, downloads, theme plugins, warm-up, and their rules. */
@RunWith(RobolectricTestRunner::class)
class OnlineTest {
    private val app = RuntimeEnvironment.getApplication()
    // A copy of the back end's data, so a test can take a file away and put it back.
    private val data = Files.createTempDirectory("t-online").toFile().also { File("stubs/backend-data").copyRecursively(it) }
    /**
     * Each test instance starts its own server on its own data copy, and stop() shuts it down
     * afterwards.
     */
    private val backend = LocalBackend(data).start().also { it.pointApiUrls() }
    private val events = ArrayList<String>()
    private val recorder = object : DownloadListener {
        override fun onStart() { events += "start" }
        override fun onProgress(progress: Int) { events += "$progress" }
        override fun onFinish() { events += "finish" }
        override fun onError() { events += "error" }
    }

    @After
    fun stop() {
        backend.stop()
        data.deleteRecursively()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // Callbacks come back through the main looper: let real time pass until cond holds.
    private fun settle(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        // cond is checked before each drain, so the loop returns at once if it already holds; once
        // ten seconds pass, the final assert fails.
        while (!cond() && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(20)
        }
        assertTrue(cond())
    }

    // refresh() is network work: off the main thread, as BackgroundTask runs it.
    private fun refresh(): Boolean {
        var ok = false
        // join() makes ok readable here and makes sure the refresh has ended before idle() runs
        // what it posted.
        Thread { ok = OnlineConfigManager.getInstance().refresh() }.apply { start(); join() }
        idle()
        return ok
    }

    @Test
    fun configFetchedAndListenersTold() {
        val config = File(data, "config.json")
        // Flips the switch in the served config, so reading 1 from AppSettings proves the value
        // came from this fetch.
        config.writeText(config.readText().replace("\"billing_check_switch\": 0", "\"billing_check_switch\": 1"))
        var told = 0
        val listener = object : OnlineConfigManager.OnlineDataListener {
            override fun onOnlineDataLoaded() { told++ }
        }
        val manager = OnlineConfigManager.getInstance()
        manager.addListener(listener)
        manager.fetch()
        settle { told == 1 }
        assertEquals(1, AppSettings.getBillingCheckSwitch())
        val theme = OnlineDataManager.getInstance().themeList.single()
        // The download URL is the back end's base URL followed by the file's path on the server.
        assertEquals("${backend.baseUrl}/app/files/theme/demo_theme.apk", theme.downloadUrl)
        assertEquals("com.pribelio.theme.demo.DemoThemePlugin", theme.pluginClass)
        assertTrue(OnlineDataManager.getInstance().stickerList.single().isPremium)

        // A removed listener hears nothing; a failed fetch keeps what was loaded.
        manager.removeListener(listener)
        assertTrue(refresh())
        backend.stop()
        // With the back end stopped, refresh returns false; told stays 1 and the theme list still
        // equals the one loaded earlier.
        assertFalse(refresh())
        assertEquals(1, told)
        assertEquals(theme, OnlineDataManager.getInstance().themeList.single())
    }

    @Test
    fun tutorialsMergedFromTheLoadedList() {
        // A title no earlier load had: only the refresh after start() can bring it.
        val stamp = "Share ${System.nanoTime()}"
        val list = File(data, "lists/tutorial_list.json")
        list.writeText(list.readText().replace("\"Share\"", "\"$stamp\""))
        AppInitializer.start()
        assertTrue(refresh())
        val tutorials = GuideTutorials.tutorials
        assertEquals(listOf("206", "208", "207", "201", "202", "203", "204", "205"), tutorials.map { it.id })
        // 206 keeps the server's title, colour and size and takes the built-in's texts and pictures.
        val theme = tutorials[0]
        assertEquals("Themes", theme.title)
        assertEquals(Color.parseColor("#FF8800"), theme.color)
        assertEquals(480 to 540, theme.width to theme.height)
        assertEquals(R.string.guide_theme_title, theme.titleRes)
        assertEquals(R.drawable.icon_edit_theme, theme.iconRes)
        assertEquals(stamp, tutorials[1].title)
    }

    @Test
    fun downloadFailsThenRetryReportsProgressThenFinish() {
        ManifestProviders.install()
        val served = File(data, "files/font/DejaVuSansMono-Oblique.ttf")
        val bytes = served.readBytes()
        // With the served font deleted, the first download ends in an error and the item is not
        // marked downloaded.
        served.delete()
        assertTrue(refresh())
        val font = OnlineDataManager.getInstance().fontList.single()
        OnlineDownloader.startDownload(font, recorder)
        settle { "error" in events }
        assertFalse(font.isDownloaded)

        // Retry, as RetryClickListener does: the failed task is gone, so a new one runs.
        served.writeBytes(bytes)
        events.clear()
        OnlineDownloader.startDownload(font, recorder)
        settle { "finish" in events }
        assertEquals("start", events.first())
        // Every event between start and finish is a percentage; together they must not decrease
        // and must end at 100.
        val progress = events.drop(1).dropLast(1).map { it.toInt() }
        assertEquals(100, progress.last())
        assertEquals(progress.sorted(), progress)
        assertArrayEquals(bytes, File(font.localPath).readBytes())
        // A DownloadInfo built only from the URL and the local path also reports the file as
        // downloaded.
        File(font.localPath).let { assertTrue(DownloadInfo(font.downloadUrl, it.parent, it.name).isDownloaded) }
    }

    @Test
    fun downloadManagerKeepsOneTaskPerFileName() {
        val item = OnlineItem("dup", OnlineItem.TYPE_STICKER, "Dup", "${backend.baseUrl}/app/files/sticker/basic_pack.apk")
        var starts = 0
        val handedOver = ArrayList<Any>()
        // A fake task registered under the item's md5 file name, so any later request for that
        // name finds it already running.
        DownloadManager.getInstance().submit(object : DownloadTask {
            override fun start() { starts++ }
            override fun setListener(listener: com.pribelio.function.download.DownloadListener) { handedOver += listener }
            override fun getFileName() = item.md5FileName
            override fun cancel() {}
        })
        // A second request for the same file joins the running task instead of starting another.
        OnlineDownloader.startDownload(item, recorder)
        idle()
        assertEquals(1, starts)
        assertEquals(1, handedOver.size)
        assertEquals(emptyList<String>(), events)
        // DownloadManager is reached through getInstance(), so the fake task is removed here to
        // keep it from other tests.
        OnlineDownloader.removeTask(item)
    }

    @Test
    fun themePluginLoadedAndApplied() {
        ManifestProviders.install()
        val served = File(data, "files/theme/demo_theme.apk")
        val aside = File(data, "demo_theme.apk")
        // With the apk moved aside, the first apply reports false, and loadPlugin gives null.
        assertTrue(served.renameTo(aside))
        assertTrue(refresh())
        val item = OnlineDataManager.getInstance().themeList.single()
        val results = ArrayList<Boolean>()
        val listener = object : ThemeLoadListener {
            override fun onLoadResult(done: Boolean) { results += done }
        }
        ThemeManager.applyTheme(item, listener)
        settle { results == listOf(false) }
        assertNull(ThemeManager.loadPlugin(item))

        assertTrue(aside.renameTo(served))
        // With the apk back in place, the second apply succeeds and adds true after the earlier
        // false.
        ThemeManager.applyTheme(item, listener)
        settle { results == listOf(false, true) }
        val plugin = ThemeManager.loadPlugin(item)!!
        // Its name comes from the plugin file's own resources; its transition is the host's white one.
        assertEquals("Demo", plugin.name)
        assertEquals("1", plugin.transition!!.styleType)
        assertNotNull(plugin.head)
    }

    @Test
    fun warmUpRegistersTheStickerPacks() {
        ResourceWarmer.warmUp(app)
        val emoji = ResourceRegistry.getItems()["emoji"]!!
        assertEquals(2, emoji.paths.size)
        assertTrue(emoji.paths.all { File(it).isFile })
        assertFalse(emoji.isAnimated())
        // The extension check ignores case, as "b.GIF" shows.
        assertTrue(ResourceRegistry.RegistryItem("gifs", listOf("a.png", "b.GIF")).isAnimated())
    }

    @Test
    fun intRangeListParsesAndContains() {
        // "10-" is open-ended and covers everything from 10 upward, 100000 included.
        val list = IntRangeList.parse("1-3, 5, 10-")
        assertEquals(listOf(1, 2, 3, 5, 10, 11, 100000), (0..11).plus(100000).filter { it in list })
        // A reversed range is its start only; an empty text covers everything.
        assertEquals(listOf(5), (0..9).filter { it in IntRangeList.parse("5-3") })
        assertTrue(12345 in IntRangeList.parse(""))
    }

    @Test
    fun timedCacheGivesOnceAndExpires() {
        TimedCache.put("t-online-a", "a", 1000)
        TimedCache.put("t-online-b", "b", 1000)
        assertEquals("a", TimedCache.take("t-online-a"))
        // take hands a value out once and removes it, so a second take gives null.
        assertNull(TimedCache.take("t-online-a"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001))
        // 1001 ms has passed the 1000 ms expiry, so b is gone without ever being taken.
        assertNull(TimedCache.take("t-online-b"))
        // Put again before expiry: the new value gets its own full delay.
        TimedCache.put("t-online-c", "c1", 1000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        // A separate String equal to the key, so keys match by equality. c2 expires at 1600, so
        // the take at 1200 still finds it after c1's expiry at 1000 has passed.
        TimedCache.put(String("t-online-c".toCharArray()), "c2", 1000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals("c2", TimedCache.take("t-online-c"))
    }

    @Test
    fun effectInfoFromBean() {
        val bean = OnlineEffectBean.fromJson(org.json.JSONObject(
            """{"id":"7","downloadUrl":"http://127.0.0.1/app/files/a.zip?v=2","color":"#00FF00","wh":" 300 x 200 "}"""))
        val info = OnlineEffectInfo.fromBean(bean)
        // The file name is taken from the URL path without the query string.
        assertEquals("a.zip", info.fileName)
        assertEquals(FunctionInitializer.ONLINE_EFFECT_DIR + "/" + OnlineDataManager.getInstance().getMd5FileName("a.zip"), info.localPath)
        // The md5 name is 32 lowercase hex digits followed by the original extension.
        assertTrue(info.md5FileName.matches(Regex("[0-9a-f]{32}\\.zip")))
        assertEquals(Color.GREEN, info.color)
        // The spaces around the numbers in " 300 x 200 " do not stop them from being read.
        assertEquals(300 to 200, info.width to info.height)
        assertFalse(info.visible)
        // A bad colour is no colour; a size of another shape keeps the defaults.
        bean.color = "green-ish"
        bean.wh = "300"
        val other = OnlineEffectInfo.fromBean(bean)
        assertNull(other.color)
        // A wh without both a width and a height keeps the defaults of 576 by 640.
        assertEquals(576 to 640, other.width to other.height)
    }
}
