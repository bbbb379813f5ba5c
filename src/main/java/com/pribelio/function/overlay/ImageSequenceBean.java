/*
 * Plays a list of bitmaps as a timed overlay in which each frame shows for its own duration.
 * getBitmap turns a time offset, taken relative to startTime, into a frame index by walking the
 * cumulative end times. setCurrentTimeOffset caches that frame for draw(Canvas, ...), while
 * draw(long, ...) looks the frame up each call. Drawing scales the frame to cover the canvas,
 * centered and clipped to it. destroy recycles every bitmap and empties both lists.
 */
package com.pribelio.function.overlay;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.pribelio.plugins.theme.IDynamicImageBean;

import java.util.ArrayList;
import java.util.List;

public class ImageSequenceBean implements IDynamicImageBean {

    protected Resources resources = null;
    protected long startTime = 0;
    protected List<Bitmap> bitmaps = new ArrayList<>();
    /**
     * Holds the cumulative end time of each frame, not its duration: durations 100, 200, 300 give
     * 100, 300, 600.
     */
    protected List<Long> timestamps = new ArrayList<>();
    protected long currentTimeOffset = 0;
    protected Bitmap currentBitmap = null;
    protected long totalDuration = 0;

    public ImageSequenceBean(List<Bitmap> bitmaps, List<Long> durations, long totalDuration) {
        // Every bitmap needs exactly one duration, matched by index.
        if (bitmaps.size() != durations.size()) {
            throw new RuntimeException("Check bitmap and timestamp count");
        }
        this.bitmaps.addAll(bitmaps);
        this.totalDuration = totalDuration;
        long endTime = 0;
        for (int i = 0; i < durations.size(); i++) {
            endTime += durations.get(i);
            this.timestamps.add(endTime);
        }
        // A total of zero falls back to the sum of durations; a larger total keeps the last frame
        // showing until it ends.
        if (this.totalDuration == 0) {
            this.totalDuration = endTime;
        }
    }

    @Override
    public void setResources(Resources resources) {
        this.resources = resources;
    }

    @Override
    public void setStartTime(long timeOffset) {
        this.startTime = timeOffset;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public Bitmap getBitmap() {
        return currentBitmap;
    }

    @Override
    public Bitmap getBitmap(long timeOffset) {
        long off = timeOffset - startTime;
        Bitmap bitmap = null;
        int count = timestamps.size();
        if (count <= 0) {
            return null;
        }
        int frameIndex = count - 1;
        long frameEnd = 0;
        long lastTime = 0;
        // Past the last frame's end but within totalDuration, the last frame holds: with ends 100,
        // 300, 600 and total 800, offset 700 gives frame 2.
        if (off > timestamps.get(count - 1) && off <= totalDuration) {
            // default return last bitmap
            frameIndex = count - 1;
        } else {
            frameIndex = -1;
            // Ranges are closed at both ends, so a boundary time picks the earlier frame: offset
            // 100 gives frame 0 and 101 gives frame 1. Offsets before startTime, or beyond both
            // the last end and totalDuration, match nothing and give null.
            for (int i = 0; i < count; i++) {
                frameEnd = timestamps.get(i);
                if (off >= lastTime && off <= frameEnd) {
                    frameIndex = i;
                    break;
                }
                lastTime = frameEnd;
            }
        }
        if (frameIndex == -1) {
            return null;
        }
        bitmap = bitmaps.get(frameIndex);
        return bitmap;
    }

    @Override
    public void setCurrentTimeOffset(long timeOffset) {
        this.currentTimeOffset = timeOffset;
        // Caches the frame so draw(Canvas, ...) needs no search; it is null when the offset
        // matches no frame.
        currentBitmap = getBitmap(timeOffset);
    }

    @Override
    public long getCurrentTimeOffset() {
        return currentTimeOffset;
    }

    @Override
    public boolean inTimeLine(long timeOffset) {
        // Closed interval: both startTime and startTime + totalDuration count as inside.
        return timeOffset >= startTime && timeOffset <= (startTime + totalDuration);
    }

    @Override
    public long getTotalDuration() {
        return totalDuration;
    }

    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    @Override
    public void destroy() {
        currentBitmap = null;
        // Recycled bitmaps cannot be drawn; with timestamps emptied, getBitmap(long) returns null
        // from here on.
        for (int i = 0; i < bitmaps.size(); i++) {
            recycleBitmap(bitmaps.get(i));
        }
        bitmaps.clear();
        timestamps.clear();
    }

    protected Rect srcRect = new Rect();
    protected Rect dstRect = new Rect();

    // Scales the bitmap to cover the canvas, centered and clipped to the canvas bounds.
    private void drawBitmapFit(Bitmap bitmap, Canvas canvas, Paint paint, int canvasWidth, int canvasHeight,
                               Object extraParams) {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        // This first value is the bitmap's height when scaled to the canvas width. If it reaches
        // the canvas height, width fits and height overflows; otherwise height fits. A 100x50
        // bitmap on a 200x200 canvas gives 100, so height becomes 200, width 400 and dx -100.
        float stretchWidth = (float) canvasWidth * bitmapHeight / bitmapWidth;
        float stretchHeight;
        float dx, dy;
        if (stretchWidth >= canvasHeight) {
            stretchWidth = (float) canvasWidth;
            stretchHeight = stretchWidth * bitmapHeight / bitmapWidth;
        } else {
            stretchHeight = (float) canvasHeight;
            stretchWidth = stretchHeight * bitmapWidth / bitmapHeight;
        }

        srcRect.set(0, 0, bitmapWidth, bitmapHeight);
        dstRect.set(0, 0, canvasWidth, canvasHeight);
        // Clipping to the canvas before dstRect grows to the scaled size hides the overflowing
        // sides.
        canvas.clipRect(dstRect);
        dstRect.set(0, 0, (int) stretchWidth, (int) stretchHeight);
        dx = (canvasWidth - stretchWidth) / 2;
        dy = (canvasHeight - stretchHeight) / 2;
        canvas.translate(dx, dy);
        canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
        // Undoes the translation so later drawing on this canvas uses the original origin.
        canvas.translate(-dx, -dy);
    }


    @Override
    public void draw(Canvas canvas, Paint paint, int canvasWidth, int canvasHeight, Object extraParams) {
        Bitmap bitmap = getBitmap();
        if (bitmap != null) {
            drawBitmapFit(bitmap, canvas, paint, canvasWidth, canvasHeight, extraParams);
        }
    }

    @Override
    public void draw(long timeOffset, Canvas canvas, Paint paint, int canvasWidth, int canvasHeight,
                     Object extraParams) {
        Bitmap bitmap = getBitmap(timeOffset);
        if (bitmap != null) {
            drawBitmapFit(bitmap, canvas, paint, canvasWidth, canvasHeight, extraParams);
        }
    }
}
