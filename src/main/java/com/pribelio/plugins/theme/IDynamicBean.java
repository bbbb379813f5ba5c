/*
 * Contract for overlays tied to a time window: the start time and total duration set the window.
 * setCurrentTimeOffset picks the frame that the first draw uses, while the second draw is given
 * its offset as an argument.
 */
package com.pribelio.plugins.theme;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A theme overlay drawn over the video while the timeline is inside its window
 * (startTime .. startTime + totalDuration).
 */
public interface IDynamicBean {

    void setResources(Resources resources);

    void setStartTime(long timeOffset);

    long getStartTime();

    void setCurrentTimeOffset(long timeOffset);

    long getCurrentTimeOffset();

    boolean inTimeLine(long timeOffset);

    long getTotalDuration();

    /**
     * Style.destroy calls this on its bean and textBean before freeing the frames.
     */
    void destroy();

    // Draws the frame for the offset last given to setCurrentTimeOffset.
    void draw(Canvas canvas, Paint paint, int canvasWidth, int canvasHeight, Object extraParams);

    void draw(long timeOffset, Canvas canvas, Paint paint, int canvasWidth, int canvasHeight, Object extraParams);
}
