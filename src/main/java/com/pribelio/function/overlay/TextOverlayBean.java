/*
 * Draws timed text captions described by theme text configs. setTextConfig gives each config its
 * own text, optional asset typeface and anti-aliased Paint. Each caption is active from startTime
 * plus its delay for its duration. draw(long, ...) renders every active caption at a fractional
 * canvas position over a background box. The caption is revealed by a clip that widens from its
 * center over time. setCurrentTimeOffset only stores the time that draw(Canvas, ...) later uses.
 */
package com.pribelio.function.overlay;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.pribelio.plugins.ResourceLoader;
import com.pribelio.plugins.theme.IDynamicTextBean;
import com.pribelio.plugins.theme.ThemeConfig;

public class TextOverlayBean implements IDynamicTextBean {

    protected Resources resources = null;
    protected long currentTimeOffset = -1;
    protected long startTime = 0;
    protected ThemeConfig.ThemeTextConfig[] configs;
    protected String[] texts;
    protected long[] textStartTimes = null;
    protected Paint[] paints = null;
    protected Typeface[] typefaces = null;

    /**
     * Resources must be set first because setTextConfig loads typefaces from its assets.
     */
    public TextOverlayBean(Resources resources, ThemeConfig.ThemeTextConfig[] textConfigs) {
        setResources(resources);
        setTextConfig(textConfigs);
    }

    @Override
    public void setTextConfig(ThemeConfig.ThemeTextConfig[] configs) {
        this.configs = configs;
        // Each per-item array is reallocated to configs.length and indexed in step with configs,
        // so text set earlier through setTexts is replaced by the config text.
        texts = new String[configs.length];
        typefaces = new Typeface[configs.length];
        paints = new Paint[configs.length];
        textStartTimes = new long[configs.length];
        for (int i = 0; i < configs.length; i++) {
            texts[i] = configs[i].text;
            String fontPath = configs[i].fontPath;
            if (TextUtils.isEmpty(fontPath)) {
                typefaces[i] = null;
            } else {
                ResourceLoader.AssetRef ttf = ResourceLoader.resolveAsset(fontPath);
                // The font path resolves through ResourceLoader to an asset path and is loaded
                // from the Resources' assets.
                Typeface typeface = Typeface.createFromAsset(resources.getAssets(), ttf.getAssetPath());
                typefaces[i] = typeface;
            }

            paints[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
            if (typefaces[i] != null) {
                paints[i].setTypeface(typefaces[i]);
            }
            // Start times use the startTime current at this call; setStartTime recomputes them
            // when it changes.
            textStartTimes[i] = startTime + configs[i].delay;
        }
    }

    @Override
    public String[] getTexts() {
        return texts;
    }

    @Override
    public void setTexts(String[] texts) {
        // Copies onto existing slots by index: extra input entries are ignored, and missing ones
        // keep the old text. Giving {a} to three items changes only item 0, and a null array
        // changes nothing.
        if (texts != null) {
            for (int i = 0; i < this.texts.length; i++) {
                if (i < texts.length) {
                    this.texts[i] = texts[i];
                } else {
                    return;
                }
            }
        }
    }

    @Override
    public void setResources(Resources resources) {
        this.resources = resources;
    }

    @Override
    public void setStartTime(long timeOffset) {
        startTime = timeOffset;
        // Keeps textStartTimes in step with the new start, since drawText's reveal clip measures
        // elapsed time from it.
        for (int i = 0; i < configs.length; i++) {
            textStartTimes[i] = startTime + configs[i].delay;
        }
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public void setCurrentTimeOffset(long timeOffset) {
        currentTimeOffset = timeOffset;
    }

    protected boolean isActiveAt(ThemeConfig.ThemeTextConfig config, long timeOffset) {
        // The local startTime shadows the field. With field 0, delay 200 and duration 1000, the
        // item is active from 200 through 1200 inclusive.
        long startTime = this.startTime + config.delay;
        return timeOffset >= startTime && timeOffset <= (startTime + config.duration);
    }

    @Override
    public long getCurrentTimeOffset() {
        return currentTimeOffset;
    }

    @Override
    public boolean inTimeLine(long timeOffset) {
        if (configs != null) {
            for (ThemeConfig.ThemeTextConfig textConfig : configs) {
                if (isActiveAt(textConfig, timeOffset)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public long getTotalDuration() {
        // min and max start at 0, so the span always reaches back to time 0. startTime 500 with
        // one item of delay 0 and duration 1000 gives 1500.
        long min = 0;
        long max = 0;
        long itemStart = 0;
        if (configs != null) {
            for (ThemeConfig.ThemeTextConfig config : configs) {
                itemStart = startTime + config.delay;
                min = Math.min(min, itemStart);
                max = Math.max(max, itemStart + config.duration);
            }
        }
        return max - min;
    }

    @Override
    public void destroy() {

    }

    protected void drawText(int index, long timeOffset, Canvas canvas, Paint tempPaint, int videoWidth, int videoHeight,
                            Object extraParams) {
        ThemeConfig.ThemeTextConfig textConfig = configs[index];
        Paint paint = paints[index];
        String title = texts[index];
        // Empty text draws nothing, which also keeps charWidth from dividing by a zero length.
        if (!TextUtils.isEmpty(title)) {
            // position as a fraction of the canvas size, centered by default
            float xCoefficient = 0.5f;
            float yCoefficient = 0.5f;
            if (textConfig.pos != null && textConfig.pos.length > 0) {
                xCoefficient = textConfig.pos[0];
                if (textConfig.pos.length > 1) {
                    yCoefficient = textConfig.pos[1];
                }
            }
            // Defaults are opaque black text on a fully transparent box.
            int textColor = 0xFF000000;
            int bgColor = 0;
            if (textConfig.colors != null && textConfig.colors.length > 0) {
                textColor = textConfig.colors[0];
                if (textConfig.colors.length > 1) {
                    bgColor = textConfig.colors[1];
                }
            }
            // Sizes are given for a 1080-pixel-wide frame and scaled to the real width, so 40 on a
            // 540-wide video becomes 20.
            float textSize = ResourceLoader.toPixels(resources, textConfig.textSize);
            paint.setTextSize(textSize / 1080f * videoWidth);

            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            // The default box height is the font's span plus 10 px; a positive textHeight
            // overrides it with the same width scaling.
            float fontTotalHeight = fontMetrics.bottom - (fontMetrics.leading + fontMetrics.top) + 10;
            if (textConfig.textHeight > 0) {
                fontTotalHeight = ResourceLoader.toPixels(resources, textConfig.textHeight);
                fontTotalHeight = fontTotalHeight / 1080f * videoWidth;
            }
            float textWidth = paint.measureText(title);
            // The average character width pads the background box by one character on each side.
            float charWidth = textWidth / title.length();
            float originX = xCoefficient * videoWidth;
            float originY = yCoefficient * videoHeight;
            // The configured position is the text's center, so the box is centered on it.
            float textOriginX = originX - textWidth / 2;
            float textOriginY = originY - fontTotalHeight / 2;

            canvas.save();
            // Clip half-width grows linearly with time and reaches the full box width at the
            // item's halfway point. With textWidth 200, charWidth 20 and duration 1000, at 500 ms it is
            // 120, so the clip spans the whole 240-wide box.
            float clipWidth = (textWidth + 2 * charWidth) * (timeOffset - textStartTimes[index]) / textConfig.duration;
            canvas.clipRect(originX - clipWidth, textOriginY, originX + clipWidth, textOriginY + fontTotalHeight);
            paint.setColor(bgColor);
            // One Paint draws the box and then the text, so its color is set before each.
            canvas.drawRect(textOriginX - charWidth, textOriginY, textOriginX + textWidth + charWidth, textOriginY + fontTotalHeight, paint);
            paint.setColor(textColor);
            // Centers the glyphs vertically on originY from the font metrics rather than from the
            // box height.
            float baseline = originY - (fontMetrics.leading + fontMetrics.top) / 2 - fontMetrics.bottom / 2;
            canvas.drawText(title, textOriginX, baseline, paint);
            // Restoring drops the reveal clip so later captions are not cut by it.
            canvas.restore();
        }
    }

    @Override
    public void draw(Canvas canvas, Paint paint, int canvasWidth, int canvasHeight, Object extraParams) {
        // Uses the stored time, which is -1 until setCurrentTimeOffset is called.
        draw(currentTimeOffset, canvas, paint, canvasWidth, canvasHeight, extraParams);
    }

    @Override
    public void draw(long timeOffset, Canvas canvas, Paint paint, int canvasWidth, int canvasHeight,
                     Object extraParams) {
        if (configs != null) {
            for (int i = 0; i < configs.length; i++) {
                // Each active caption draws with its own stored Paint, typeface and text.
                if (isActiveAt(configs[i], timeOffset)) {
                    drawText(i, timeOffset, canvas, paint, canvasWidth, canvasHeight, extraParams);
                }
            }
        }
    }
}
