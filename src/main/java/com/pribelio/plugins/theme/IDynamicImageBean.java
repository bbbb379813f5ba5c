/*
 * Image overlays expose a frame bitmap, either the current one or the one at a given offset.
 */
package com.pribelio.plugins.theme;

import android.graphics.Bitmap;

/**
 * An overlay made of bitmaps.
 */
public interface IDynamicImageBean extends IDynamicBean {

    Bitmap getBitmap();

    Bitmap getBitmap(long timeOffset);
}
