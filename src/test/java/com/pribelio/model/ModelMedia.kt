/*
 * Test media and a theme plugin for the editor tests. song() writes a small file and registers its
 * duration with both the metadata retriever shadow and the media player shadow. That way
 * SongInfo.fromPath and playback both see the requested length. open() turns photos into image
 * clips at increasing offsets and hands all of them to the manager in one EffectData. TestTheme
 * answers the plugin interface with fixed values and records destroy().
 */
package com.pribelio.model

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.media.MediaMetadataRetriever
import com.pribelio.function.editor.VideoEditorManager
import com.pribelio.function.editor.core.EditState
import com.pribelio.function.editor.core.EffectData
import com.pribelio.function.editor.core.ImageEffectBean
import com.pribelio.plugins.theme.AudioStyle
import com.pribelio.plugins.theme.IThemePlugin
import com.pribelio.plugins.theme.Style
import com.pribelio.plugins.theme.ThemeConfig
import com.pribelio.ui.bean.ThumbnailBean
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

/** Songs registered with Robolectric's media shadows (photos: EditorFixture), and clips for the rules tests. */
object ModelMedia {
    /**
     * A getter, so the cache dir is looked up on each call rather than kept from the first
     * application.
     */
    private val dir: File get() = RuntimeEnvironment.getApplication().cacheDir

    // An audio file the retriever and the player know, durationMs long.
    fun song(name: String, durationMs: Int): String {
        val file = File(dir, "$name.mp3").apply { writeBytes(ByteArray(16)) }
        ShadowMediaMetadataRetriever.addMetadata(file.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "$durationMs")
        // MediaInfo takes the duration and a preparation delay; a delay of 0 means the player is
        // ready at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo(durationMs, 0))
        return file.path
    }

    /** Clips laid as VideoEditorActivity.loadIntentData lays them, each one unit after the last, for the rules. */
    fun open(manager: VideoEditorManager, vararg photos: ThumbnailBean) {
        var offset = 0L
        val clips = ArrayList<EditState>()
        for (photo in photos) {
            val clip = ImageEffectBean.create(photo, offset)
            // Each clip starts one past the previous clip's end, so 3000 ms clips start at 0, 3001
            // and 6002.
            offset += clip.duration + 1L
            clips.add(clip)
        }
        manager.setEffectData(EffectData().apply { setEffects(clips) })
    }
}

/** A theme as PluginManager hands one over: a 9:16 theme whose transition is the built-in "1". */
class TestTheme(private val paid: Boolean, private val music: String? = null) : IThemePlugin {
    var destroyed = false
    /**
     * Built once per theme, so getTransition returns the same Style on every call.
     */
    private val transition = Style().apply { styleType = "1" }
    override fun getName() = "test"
    override fun getRatio() = "1:9:16"
    override fun getResources(): Resources = RuntimeEnvironment.getApplication().resources
    override fun setResources(resources: Resources) {}
    override fun getHead(): Style? = null
    override fun getTail(): Style? = null
    override fun getTransition() = transition
    override fun load(which: Int) {}
    /**
     * With music null, the AudioStyle has no cache path and the theme brings no song.
     */
    override fun getAudioStyle() = AudioStyle(cachePath = music)
    override fun getThemeConfig(): ThemeConfig? = null
    override fun needBuy() = paid
    override fun support(context: Context) = true
    override fun getSmallIcon(): Drawable? = null
    /**
     * Only records the call; tests read destroyed after replacing the theme.
     */
    override fun destroy() {
        destroyed = true
    }
}
