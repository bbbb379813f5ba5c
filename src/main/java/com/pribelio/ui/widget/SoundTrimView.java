/*
 * Maps song time linearly onto the bar between two handle margins through xOf, draws the whole bar
 * faintly and the kept span over it, and, while needEdit, lets a touch near either end drag that
 * end. A drag runs in three steps. DOWN picks the nearer end and calls onTrimStart. Each MOVE
 * turns finger pixels into ms, clamps them with clampStartDelta or clampEndDelta and reports only
 * the applied amount to onTimeChanged. UP or CANCEL calls onTrimEnd. The setters only floor values
 * at 0 and redraw; setDuration also pulls endTime in.
 */
package com.pribelio.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A song's trim bar: the whole song across the width, the kept part [startTime, endTime] in
 * selectTimeColor, and (when editable) an arrow handle at each end. Dragging a handle reports
 * the signed change in ms since the last report. Java, because callers use both the property
 * form (duration = x) and setDuration(x).
 */
public class SoundTrimView extends View {

    /** The kept part is never shorter than this. */
    public static final long MIN_DURATION = 1000L;

    private long duration;
    private long startTime;
    private long endTime;
    private int selectTimeColor = Color.argb(0x99, 0xFF, 0xFF, 0xFF);
    private float selectHeight;
    private boolean needEdit = true;
    private int arrowColor = Color.WHITE;
    private Listener listener;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path arrow = new Path();
    private final float density;
    private boolean draggingStart;
    private boolean draggingEnd;
    private float lastX;

    public SoundTrimView(Context context) {
        this(context, null);
    }

    public SoundTrimView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        setMinimumHeight((int) (48 * density));
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = Math.max(0L, duration);
        // An unset end (0) or one past the new length snaps to the length. For example, duration
        // 60000 with endTime 0 gives endTime 60000, so a fresh view keeps the whole song.
        if (endTime <= 0L || endTime > this.duration) endTime = this.duration;
        invalidate();
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = Math.max(0L, startTime);
        invalidate();
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = Math.max(0L, endTime);
        invalidate();
    }

    public int getSelectTimeColor() {
        return selectTimeColor;
    }

    public void setSelectTimeColor(int color) {
        selectTimeColor = color;
        invalidate();
    }

    public void setSelectHeight(float height) {
        selectHeight = height;
        invalidate();
    }

    public boolean isNeedEdit() {
        return needEdit;
    }

    public void setNeedEdit(boolean needEdit) {
        this.needEdit = needEdit;
        invalidate();
    }

    public void setArrowColor(int color) {
        arrowColor = color;
        invalidate();
    }

    /** [sic] the callers' spelling. */
    public void setOnTimeChangeListener(Listener l) {
        listener = l;
    }

    private float barLeft() {
        // The bar is inset by the handle size at both ends, so the arrows, which are drawn outside
        // the kept span, stay inside the view.
        return getPaddingLeft() + handleSize();
    }

    private float barRight() {
        return getWidth() - getPaddingRight() - handleSize();
    }

    private float handleSize() {
        // Without editing there are no handles, and the bar spans the full padded width.
        return needEdit ? 12 * density : 0f;
    }

    private float xOf(long time) {
        // While the length is 0 every time maps to the left end, which avoids dividing by zero.
        if (duration <= 0L) return barLeft();
        // For example, with barLeft 12, barRight 512 and duration 10000, time 2500 maps to 12 +
        // 500 * 2500 / 10000 = 137.
        return barLeft() + (barRight() - barLeft()) * time / duration;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        // A selectHeight of 0 or below fills the padded height. A positive one is capped at that
        // height, and the band is centred vertically.
        float bandH = selectHeight > 0 ? Math.min(selectHeight, h) : h;
        float top = getPaddingTop() + (h - bandH) / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(0x44, 0xFF, 0xFF, 0xFF));
        canvas.drawRect(barLeft(), top, barRight(), top + bandH, paint);
        float l = xOf(startTime);
        float r = xOf(endTime);
        paint.setColor(selectTimeColor);
        canvas.drawRect(l, top, r, top + bandH, paint);
        if (needEdit) {
            paint.setColor(arrowColor);
            float hs = handleSize();
            float cy = top + bandH / 2f;
            arrow.reset();
            // Two triangles pointing outward, one ending at the start's x and one at the end's x.
            // Both go into one path and are filled with a single draw call.
            arrow.moveTo(l, cy - hs);
            arrow.lineTo(l - hs, cy);
            arrow.lineTo(l, cy + hs);
            arrow.close();
            arrow.moveTo(r, cy - hs);
            arrow.lineTo(r + hs, cy);
            arrow.lineTo(r, cy + hs);
            arrow.close();
            canvas.drawPath(arrow, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the touch to other views while editing is off or no song length
        // is set.
        if (!needEdit || duration <= 0L) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                float x = event.getX();
                // A touch counts if it is within twice the handle size of an end. When both ends
                // are in reach the nearer one is taken, and the start wins a tie.
                float touch = handleSize() * 2;
                float ds = Math.abs(x - xOf(startTime));
                float de = Math.abs(x - xOf(endTime));
                draggingStart = ds <= touch && ds <= de;
                draggingEnd = !draggingStart && de <= touch;
                // A touch away from both ends is declined, so no drag state is kept for it.
                if (!draggingStart && !draggingEnd) return false;
                lastX = x;
                // Stops a scrolling parent from taking the gesture mid-drag. UP or CANCEL releases
                // it again.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) listener.onTrimStart(draggingStart, draggingEnd);
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                float width = barRight() - barLeft();
                if (width <= 0) return true;
                // Finger travel in ms since lastX: for example, 50 px on a 500 px bar of a 10000
                // ms song wants 1000 ms. Moves under 1 ms truncate to 0 and leave lastX in place,
                // so slow drags add up rather than being lost.
                long wanted = (long) ((event.getX() - lastX) * duration / width);
                long delta = draggingStart
                        ? clampStartDelta(startTime, endTime, wanted)
                        : clampEndDelta(startTime, endTime, duration, wanted);
                // A zero delta means the handle is pinned at a limit. Then neither lastX nor the
                // listener changes, so the finger must come back to the handle before it moves the
                // other way.
                if (delta != 0L) {
                    // Only the part of the move that was applied is consumed.
                    lastX += delta * width / duration;
                    if (draggingStart) startTime += delta; else endTime += delta;
                    invalidate();
                    if (listener != null) listener.onTimeChanged(draggingStart, draggingEnd, delta);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                // The listener gets the flags before they are cleared, so it learns which end was
                // released.
                if (listener != null) listener.onTrimEnd(draggingStart, draggingEnd);
                draggingStart = false;
                draggingEnd = false;
                return true;
            default:
                return true;
        }
    }

    /** The start may go from 0 up to MIN_DURATION before the end: start 2000, end 5000, +4000 gives +2000. */
    static long clampStartDelta(long start, long end, long delta) {
        // The end bound is applied first and the floor at 0 last. Start 500 with delta -2000 gives
        // -500, and an end under MIN_DURATION sends the start to 0.
        long target = Math.max(0L, Math.min(start + delta, end - MIN_DURATION));
        return target - start;
    }

    /** The end may go from MIN_DURATION after the start up to the song's length. */
    static long clampEndDelta(long start, long end, long duration, long delta) {
        // For example, start 2000, end 5000 and duration 6000 turn +3000 into +1000 (capped at the
        // length) and -4000 into -2000 (the end stops at 3000).
        long target = Math.min(duration, Math.max(end + delta, start + MIN_DURATION));
        return target - end;
    }

    /**
     * onTrimStart and onTrimEnd bracket each drag with the same flags, and during a drag exactly
     * one flag is true.
     */
    public interface Listener {
        void onTrimStart(boolean trimStart, boolean trimEnd);

        void onTrimEnd(boolean trimStart, boolean trimEnd);

        /** delta: signed ms the start (trimStart) or end (trimEnd) moved since the last call. */
        void onTimeChanged(boolean trimStart, boolean trimEnd, long delta);
    }
}
