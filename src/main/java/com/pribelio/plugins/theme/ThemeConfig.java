/*
 * Plain data read from a theme plugin: preview image paths and, for each title line, its text,
 * font, timing, position, colours and sizes. IDynamicTextBean.setTextConfig receives these lines
 * as an array.
 */
package com.pribelio.plugins.theme;

import java.util.List;

/**
 * The description a theme plugin carries. Plain fields, since the Java overlays read them
 * directly.
 */
public class ThemeConfig {

    // Preview images of the theme.
    public List<String> smallImg;

    /**
     * One title line of a style: what it says, how it looks and when it shows (delay and
     * duration are in ms from the style's start).
     */
    public static class ThemeTextConfig {
        public String text;
        public String fontPath;
        public long delay;
        public long duration;
        // Centre as fractions of the frame's width and height.
        public float[] pos;
        // Text colour, then background colour.
        public int[] colors;
        // In dp, for a 1080-pixel-wide frame.
        public float textSize;
        public float textHeight;
    }
}
