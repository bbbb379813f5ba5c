package com.pribelio.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The download ring of an item: a circle that fills clockwise from the top with the progress.
 * Java, because callers use both setProgress(x) and progress = x.
 */
public class CircleFillProgressView extends View {

    private int maxProgress = 100;
    private int progress;
    private final Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public CircleFillProgressView(Context context) {
        this(context, null);
    }

    public CircleFillProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        backPaint.setColor(Color.argb(0x66, 0, 0, 0));
        fillPaint.setColor(Color.WHITE);
    }

    public void setMaxProgress(int max) {
        maxProgress = Math.max(1, max);
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(maxProgress, progress));
        invalidate();
    }

    /** Degrees of the filled sector: e.g. 25 of 100 gives 90. */
    static float sweepAngle(int progress, int max) {
        return 360f * progress / Math.max(1, max);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        oval.set(left, top, left + size, top + size);
        canvas.drawOval(oval, backPaint);
        canvas.drawArc(oval, -90f, sweepAngle(progress, maxProgress), true, fillPaint);
    }
}
