/*
 * Draws a polygon overlay. Every ring is mapped through the matrix into one shared Path and
 * closed. The path is filled when a fill colour is set, then outlined by Stroke_.
 */
package com.torreza.pc_indoormapoverlaylib;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.List;

/**
 * Rings filled even-odd, so holes stay open, then stroked.
 */
class Polygon extends MyOverlay implements IPolygon
{
    private final List<Utils.MyLineString> m_rings;
    private final int m_strokeColor;
    private final int m_fillColor;
    private final float m_strokeWidth;

    Polygon(IndoorMap map, IndoorPolygonOptions options, List<Utils.MyLineString> rings, int layer)
    {
        super(map, options.m_zIndex, layer);
        m_rings = rings;
        m_strokeColor = options.m_strokeColor;
        m_fillColor = options.m_fillColor;
        m_strokeWidth = options.m_strokeWidth;
    }

    @Override
    void draw(Canvas canvas, Paint paint, Mathe.MyMatrix matrix)
    {
        Path path = new Path();
        // With EVEN_ODD an inner ring cuts a hole whatever its winding direction; a point covered
        // by two rings counts as outside.
        path.setFillType(Path.FillType.EVEN_ODD);
        for (Utils.MyLineString ring : m_rings)
        {
            AddLine_(path, ring.m_points, matrix);
            // Closing ends this ring's subpath and joins it back to its first point, so the next
            // ring's moveTo starts a separate one.
            path.close();
        }
        paint.setAntiAlias(true);
        // A fill colour of 0 skips the fill, leaving an outline-only polygon.
        if (0 != m_fillColor)
        {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(m_fillColor);
            canvas.drawPath(path, paint);
        }
        Stroke_(canvas, paint, path, m_strokeColor, m_strokeWidth);
    }
}
