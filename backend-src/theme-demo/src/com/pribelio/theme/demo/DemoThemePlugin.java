/*
 * A theme plugin whose content comes from the Resources the host passes to setResources. It builds
 * an intro and an outro Style from the image frames in the asset folders "head" and "tail", and a
 * transition Style with no frames. In support it copies the music asset into the app cache and
 * points the AudioStyle at that file. setResources must run first, because every load, name and
 * icon call reads those Resources. load fills the head, tail and transition fields, the getters
 * hand them out, and destroy releases them.
 */
package com.pribelio.theme.demo;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import com.pribelio.function.overlay.ImageSequenceBean;
import com.pribelio.plugins.theme.AudioStyle;
import com.pribelio.plugins.theme.IThemePlugin;
import com.pribelio.plugins.theme.Style;
import com.pribelio.plugins.theme.ThemeConfig;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The demo theme served by the local back end: an intro and an outro of frames from this file's
 * assets (with a title on the intro), the built-in white transition ("1"), and a short tune.
 * Everything is read from the Resources the host builds for this file.
 */
public class DemoThemePlugin implements IThemePlugin {

    /**
     * Every frame is shown this long, so a style's duration is this value times its frame count.
     */
    private static final long FRAME_MS = 300L;

    private Resources resources;
    /**
     * Filled by load; null until setResources has run.
     */
    private Style head;
    private Style tail;
    private Style transition;
    /**
     * Its path is set only by a support call that succeeds.
     */
    private final AudioStyle audioStyle = new AudioStyle(null, null, null);
    private final ThemeConfig themeConfig = new ThemeConfig();

    public DemoThemePlugin() {
        themeConfig.smallImg = new ArrayList<>();
    }

    @Override
    public void setResources(Resources resources) {
        // Stored before the loads, because load reads its strings and assets.
        this.resources = resources;
        load(LOAD_HEAD);
        load(LOAD_TRANSITION);
        load(LOAD_TAIL);
    }

    @Override
    public Resources getResources() {
        return resources;
    }

    @Override
    public String getName() {
        return resources.getString(R.string.theme_name);
    }

    @Override
    public String getRatio() {
        return "1:16:9";
    }

    @Override
    public Style getHead() {
        return head;
    }

    @Override
    public Style getTail() {
        return tail;
    }

    @Override
    public Style getTransition() {
        return transition;
    }

    @Override
    public void load(int which) {
        if (which == LOAD_HEAD) {
            head = frames("head");
            ThemeConfig.ThemeTextConfig title = new ThemeConfig.ThemeTextConfig();
            title.text = resources.getString(R.string.theme_title);
            title.fontPath = "";
            title.delay = 0L;
            // The title lasts as long as the intro, which frames sets to 300 ms per frame: 6
            // frames give 1800 ms, and no frames give 0.
            title.duration = head.getDuration();
            title.pos = new float[]{0.5f, 0.5f};
            title.colors = new int[]{Color.WHITE, Color.TRANSPARENT};
            title.textSize = 40f;
            title.textHeight = 48f;
            head.setTextConfig(new ThemeConfig.ThemeTextConfig[]{title});
        } else if (which == LOAD_TAIL) {
            tail = frames("tail");
        } else if (which == LOAD_TRANSITION) {
            // No frames of its own: the host falls back to its built-in transition of this type.
            transition = new Style();
            // The host keys its built-in transitions "0"/"1"/"2" (BuiltinTransitions); "1" is white.
            transition.setStyleType("1");
        }
    }

    @Override
    public AudioStyle getAudioStyle() {
        return audioStyle;
    }

    @Override
    public ThemeConfig getThemeConfig() {
        return themeConfig;
    }

    @Override
    public boolean needBuy() {
        return false;
    }

    /**
     * The host reads the theme music by path, so the tune is unpacked into the app's cache the
     * first time the host asks; a plugin whose files can't be read is not supported.
     */
    @Override
    public boolean support(Context context) {
        // Without Resources no asset can be opened, so the theme reports itself unsupported.
        if (resources == null) {
            return false;
        }
        File music = new File(context.getCacheDir(), "theme_demo_music.wav");
        try {
            // A file already in the cache is reused; copyAsset gives it this name only once the
            // copy is complete, so an existing file is a whole one.
            if (!music.isFile()) {
                copyAsset("music.wav", music);
            }
        } catch (IOException e) {
            // A failed copy leaves the cache path unset and the theme unsupported.
            return false;
        }
        audioStyle.setCachePath(music.getAbsolutePath());
        return true;
    }

    @Override
    public Drawable getSmallIcon() {
        // Passing null as the Resources.Theme loads the drawable without theme attributes.
        return resources.getDrawable(R.drawable.theme_icon, null);
    }

    @Override
    public void destroy() {
        // Each style is destroyed only if load created it.
        if (head != null) head.destroy();
        if (tail != null) tail.destroy();
        if (transition != null) transition.destroy();
    }

    // Every frame in assets/<dir>, in name order, each shown for FRAME_MS.
    private Style frames(String dir) {
        List<Bitmap> bitmaps = new ArrayList<>();
        List<Long> durations = new ArrayList<>();
        try {
            // list gives the folder's entries, and sorting them sets the play order by characters,
            // so "10.png" comes before "2.png".
            String[] names = resources.getAssets().list(dir);
            if (names != null) {
                java.util.Arrays.sort(names);
                for (String name : names) {
                    try (InputStream in = resources.getAssets().open(dir + "/" + name)) {
                        Bitmap bitmap = BitmapFactory.decodeStream(in);
                        // Entries BitmapFactory cannot decode come back null and are skipped
                        // without a duration, so bitmaps and durations stay the same length.
                        if (bitmap != null) {
                            bitmaps.add(bitmap);
                            durations.add(FRAME_MS);
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Any read failure drops every frame, which gives an empty style with duration 0
            // rather than a partial one.
            bitmaps.clear();
            durations.clear();
        }
        // For example, 8 decoded frames give 8 × 300 = 2400 ms.
        long total = FRAME_MS * bitmaps.size();
        Style style = new Style();
        style.setBitmaps(bitmaps);
        style.setDurations(durations);
        style.setDelay(0L);
        style.setDuration(total);
        // The style type is the folder name, "head" or "tail".
        style.setStyleType(dir);
        // An ImageSequenceBean is made only when there are frames, so an empty style has none.
        if (!bitmaps.isEmpty()) {
            style.setBean(new ImageSequenceBean(bitmaps, durations, total));
        }
        return style;
    }

    private void copyAsset(String asset, File out) throws IOException {
        // The copy goes to a ".tmp" sibling and is renamed only after both streams are closed, so
        // the final name appears only on a complete file.
        File tmp = new File(out.getPath() + ".tmp");
        try (InputStream in = resources.getAssets().open(asset);
             OutputStream os = new FileOutputStream(tmp)) {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                os.write(buffer, 0, n);
            }
        }
        // A failed rename becomes an IOException, so support returns false.
        if (!tmp.renameTo(out)) {
            throw new IOException("cannot write " + out);
        }
    }
}
