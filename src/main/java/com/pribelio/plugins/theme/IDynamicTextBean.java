/*
 * Text overlays take one ThemeTextConfig per line, the same array type that Style.textConfig
 * holds.
 */
package com.pribelio.plugins.theme;

/**
 * An overlay of text lines that the user may edit (the intro and outro titles).
 */
public interface IDynamicTextBean extends IDynamicBean {

    void setTextConfig(ThemeConfig.ThemeTextConfig[] configs);

    String[] getTexts();

    void setTexts(String[] texts);
}
