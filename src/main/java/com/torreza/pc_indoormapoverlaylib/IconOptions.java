/*
 * Holds an icon's bitmap, priority and the zoom range it belongs to, all fixed when built and read
 * only within this package.
 */
package com.torreza.pc_indoormapoverlaylib;

import android.graphics.Bitmap;

public class IconOptions
{
    final Bitmap m_bitmap;
    final int m_priority;
    final float m_minZoomLevel;
    final float m_maxZoomLevel;

    public IconOptions(Bitmap bitmap, int priority, float minZoomLevel, float maxZoomLevel)
    {
        m_bitmap = bitmap;
        m_priority = priority;
        m_minZoomLevel = minZoomLevel;
        m_maxZoomLevel = maxZoomLevel;
    }
}
