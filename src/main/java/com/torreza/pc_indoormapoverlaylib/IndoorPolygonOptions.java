/*
 * Builds a polygon style: each setter stores its value and returns this for chaining. A value
 * never set stays 0, so both colours start fully transparent and the width starts at 0.
 */
package com.torreza.pc_indoormapoverlaylib;

public class IndoorPolygonOptions
{
    int m_strokeColor;
    int m_fillColor;
    float m_strokeWidth;
    int m_zIndex;

    public IndoorPolygonOptions strokeColor(int color)
    {
        m_strokeColor = color;
        return this;
    }

    public IndoorPolygonOptions fillColor(int color)
    {
        m_fillColor = color;
        return this;
    }

    public IndoorPolygonOptions strokeWidth(float width)
    {
        m_strokeWidth = width;
        return this;
    }

    public IndoorPolygonOptions zIndex(int zIndex)
    {
        m_zIndex = zIndex;
        return this;
    }
}
