/*
 * Interface every theme plugin implements. ThemeManager instantiates it from a plugin file, hands
 * it its Resources, and restores destroyed styles through load.
 */
package com.pribelio.plugins.theme;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * A theme: intro, outro and transition styles, music, and the frame ratio it is made for. Java,
 * so that the styles come back as platform types, as ThemeEffect reads them.
 */
public interface IThemePlugin {

    /**
     * Codes for load(); ThemeManager passes the matching one when a style is recycled.
     */
    int LOAD_HEAD = 1;
    int LOAD_TRANSITION = 2;
    int LOAD_TAIL = 3;

    String getName();

    // "<code>:<w>:<h>", e.g. "1:16:9".
    String getRatio();

    Resources getResources();

    // PluginManager builds the plugin's Resources from its file and hands them over here.
    void setResources(Resources resources);

    Style getHead();

    Style getTail();

    Style getTransition();

    // Rebuilds a style after it was destroyed: LOAD_HEAD, LOAD_TRANSITION or LOAD_TAIL.
    void load(int which);

    AudioStyle getAudioStyle();

    ThemeConfig getThemeConfig();

    // Paid and not yet purchased.
    boolean needBuy();

    /**
     * OverlayRepository keeps a plugin only when this returns true.
     */
    boolean support(Context context);

    Drawable getSmallIcon();

    void destroy();
}
