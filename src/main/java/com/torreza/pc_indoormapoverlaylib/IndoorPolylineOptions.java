/*
 * Builds a polyline style with chained setters that return this; color, width and z index stay 0
 * until set.
 */
package com.torreza.pc_indoormapoverlaylib;

public class IndoorPolylineOptions
{
    int m_color;
    float m_width;
    int m_zIndex;

    public IndoorPolylineOptions color(int color)
    {
        m_color = color;
        return this;
    }

    public IndoorPolylineOptions width(float width)
    {
        m_width = width;
        return this;
    }

    public IndoorPolylineOptions zIndex(int zIndex)
    {
        m_zIndex = zIndex;
        return this;
    }
}
