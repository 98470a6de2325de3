/*
 * Draws an open line overlay: its map points go through the camera matrix into one Path that
 * Stroke_ draws in the options' colour and width.
 */
package com.torreza.pc_indoormapoverlaylib;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.List;

class Polyline extends MyOverlay implements IPolyline
{
    private final List<Mathe.MapPoint> m_points;
    private final int m_color;
    private final float m_width;

    Polyline(IndoorMap map, IndoorPolylineOptions options, List<Mathe.MapPoint> points, int layer)
    {
        super(map, options.m_zIndex, layer);
        m_points = points;
        m_color = options.m_color;
        m_width = options.m_width;
    }

    @Override
    void draw(Canvas canvas, Paint paint, Mathe.MyMatrix matrix)
    {
        Path path = new Path();
        // The path is never closed, unlike Polygon, so the last point is not joined back to the
        // first.
        AddLine_(path, m_points, matrix);
        paint.setAntiAlias(true);
        Stroke_(canvas, paint, path, m_color, m_width);
    }
}
