/*
 * Stores a text effect's look as plain fields. The setters turn null strings into "" and clamp
 * opacity to 0..100. copyTo and copyFrom both go through copyText, so a new field must be added
 * there, or copies and undo will not carry it. ALIGN_VALUES and ALIGN_ICONS are read by the same
 * index, so they must keep the same length and order.
 */
package com.pribelio.function.editor.core;

import android.view.Gravity;

import com.pribelio.R;
import com.pribelio.utils.EffectTypeIds;

/**
 * The text effect: its words, font, colours, opacity, alignment and background. The gesture
 * layer draws it from these values. Java, because callers use both the property and the
 * getter/setter forms.
 */
public class OpacityEditorBean extends EditState {

    // A new text shows for this long.
    public static final long DEFAULT_DURATION = 3000L;

    // Alignments in the order the align button steps through them, with an icon for each.
    private static final int[] ALIGN_VALUES = {Gravity.START, Gravity.CENTER, Gravity.END};
    private static final int[] ALIGN_ICONS = {
            R.drawable.icon_edit_font_left, R.drawable.icon_edit_font_center, R.drawable.icon_edit_font_right
    };

    private CharSequence text = "";
    // A downloaded font's file; "" when a system font is used.
    private String fontKey = "";
    // A system font family; "" when a downloaded font is used.
    private String fontName = "";
    /**
     * Opaque white.
     */
    private int color = 0xFFFFFFFF;
    // The background or outline colour, per backgroundType.
    private int secondaryColor = 0xFF000000;
    // Percent, 0 transparent .. 100 opaque.
    private int opacity = 100;
    // 0 none, 1 filled with secondaryColor, 2 outlined in secondaryColor.
    private int backgroundType = 0;
    /**
     * Centred, which is index 1 of ALIGN_VALUES.
     */
    private int textAlign = Gravity.CENTER;

    public OpacityEditorBean() {
        setMediaType(EffectTypeIds.EffectType.textType());
    }

    public static OpacityEditorBean create(String text, long startTime) {
        OpacityEditorBean bean = new OpacityEditorBean();
        bean.text = text;
        // Starts at startTime for DEFAULT_DURATION, with the source side running 0..3000.
        bean.setRange(new TimeRange(startTime, startTime + DEFAULT_DURATION, 0L, DEFAULT_DURATION));
        return bean;
    }

    public CharSequence getText() {
        return text;
    }

    public void setText(CharSequence text) {
        this.text = text != null ? text : "";
    }

    public String getFontKey() {
        return fontKey;
    }

    public void setFontKey(String fontKey) {
        this.fontKey = fontKey != null ? fontKey : "";
    }

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName != null ? fontName : "";
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setSecondaryColor(int secondaryColor) {
        this.secondaryColor = secondaryColor;
    }

    public int getOpacity() {
        return opacity;
    }

    public void setOpacity(int opacity) {
        // Clamped, so -5 gives 0 and 150 gives 100.
        this.opacity = Math.max(0, Math.min(100, opacity));
    }

    public int getBackgroundType() {
        return backgroundType;
    }

    // The button cycles 0, 1, 2; anything else counts as no background.
    public void setBackgroundType(int backgroundType) {
        // Stored as given, with no range check.
        this.backgroundType = backgroundType;
    }

    public int getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(int textAlign) {
        this.textAlign = textAlign;
    }

    public int[] getAlignValues() {
        // Returns the shared static array itself, so writing into it changes it for every bean.
        return ALIGN_VALUES;
    }

    public int[] getAlignIcons() {
        return ALIGN_ICONS;
    }

    @Override
    public EditState copyTo(EditState action) {
        super.copyTo(action);
        if (action instanceof OpacityEditorBean) {
            // The same helper as copyFrom, with the direction swapped.
            copyText(this, (OpacityEditorBean) action);
        }
        return action;
    }

    @Override
    public OpacityEditorBean copy() {
        return (OpacityEditorBean) copyTo(new OpacityEditorBean());
    }

    @Override
    public void copyFrom(EditState eb) {
        super.copyFrom(eb);
        if (eb instanceof OpacityEditorBean) {
            copyText((OpacityEditorBean) eb, this);
        }
    }

    private static void copyText(OpacityEditorBean from, OpacityEditorBean to) {
        // The text is copied by reference; the other fields are values.
        to.text = from.text;
        to.fontKey = from.fontKey;
        to.fontName = from.fontName;
        to.color = from.color;
        to.secondaryColor = from.secondaryColor;
        to.opacity = from.opacity;
        to.backgroundType = from.backgroundType;
        to.textAlign = from.textAlign;
    }
}
