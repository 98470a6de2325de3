/*
 * Holds how a label is drawn and when it may show: font size, colours, paddings, zoom range,
 * priority and typeface. All are fixed at construction and reachable only inside the package
 * through its fields.
 */
package com.torreza.pc_indoormapoverlaylib;

import android.graphics.Typeface;

public class TextOptions
{
    final float m_fontSize;
    final int m_textColor;
    final int m_backgroundColor;
    final float m_minZoomLevel;
    final float m_maxZoomLevel;
    final int m_paddingHorizontal;
    final int m_paddingVertical;
    final int m_priority;
    final Typeface m_typeface;

    /**
     * Values are stored as given, with no range checks; a background colour of 0 is fully
     * transparent.
     */
    public TextOptions(float fontSize, int textColor, int backgroundColor, float minZoomLevel, float maxZoomLevel,
                       int paddingHorizontal, int paddingVertical, int priority, Typeface typeface)
    {
        m_fontSize = fontSize;
        m_textColor = textColor;
        m_backgroundColor = backgroundColor;
        m_minZoomLevel = minZoomLevel;
        m_maxZoomLevel = maxZoomLevel;
        m_paddingHorizontal = paddingHorizontal;
        m_paddingVertical = paddingVertical;
        m_priority = priority;
        m_typeface = typeface;
    }
}
