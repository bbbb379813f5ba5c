package com.pribelio.plugins.theme;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * A theme: intro, outro and transition styles, music, and the frame ratio it is made for. Java,
 * so that the styles come back as platform types, as ThemeEffect reads them.
 */
public interface IThemePlugin {

    String getName();

    // "<code>:<w>:<h>", e.g. "1:16:9".
    String getRatio();

    Resources getResources();

    // PluginManager builds the plugin's Resources from its file and hands them over here.
    void setResources(Resources resources);

    Style getHead();

    Style getTail();

    Style getTransition();

    // Rebuilds a style after it was destroyed: 1 head, 2 transition, 3 tail.
    void load(int which);

    AudioStyle getAudioStyle();

    ThemeConfig getThemeConfig();

    // Paid and not yet purchased.
    boolean needBuy();

    boolean support(Context context);

    Drawable getSmallIcon();

    void destroy();
}
