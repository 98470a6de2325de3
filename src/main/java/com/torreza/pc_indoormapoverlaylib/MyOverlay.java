/*
 * Base for the shapes IndoorMap draws into a layer bitmap. Each subclass builds a Path by mapping
 * its map points through the matrix with AddLine_, then draws it, using Stroke_ for outlines.
 * compareTo orders overlays by z index. remove hands the overlay back to its map together with the
 * layer it was created for.
 */
package com.torreza.pc_indoormapoverlaylib;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import java.util.List;

/**
 * Something IndoorMap draws into a layer's bitmap, lower z index first.
 */
abstract class MyOverlay implements Comparable<MyOverlay>
{
    final IndoorMap m_map;
    final int m_zIndex;
    final int m_layer;

    MyOverlay(IndoorMap map, int zIndex, int layer)
    {
        m_map = map;
        m_zIndex = zIndex;
        m_layer = layer;
    }

    abstract void draw(Canvas canvas, Paint paint, Mathe.MyMatrix matrix);

    @Override
    public int compareTo(MyOverlay rhs)
    {
        // Integer.compare is used instead of subtraction, so extreme z indexes such as MIN_VALUE
        // against MAX_VALUE cannot overflow into the wrong order; equal z indexes compare as 0.
        return Integer.compare(m_zIndex, rhs.m_zIndex);
    }

    public void remove()
    {
        m_map.removeOverlay(this, m_layer);
    }

    static void AddLine_(Path path, List<Mathe.MapPoint> points, Mathe.MyMatrix matrix)
    {
        PointF p = new PointF();
        for (int i = 0; i < points.size(); ++i)
        {
            matrix.transformF(points.get(i), p);
            // The first point starts a new subpath with moveTo and each later one joins with
            // lineTo. An empty list leaves the path untouched, and a single point gives a subpath
            // with no segment.
            if (0 == i)
                path.moveTo(p.x, p.y);
            else
                path.lineTo(p.x, p.y);
        }
    }

    static void Stroke_(Canvas canvas, Paint paint, Path path, int color, float width)
    {
        // A colour of 0 (fully transparent) means no outline, so nothing is drawn and the paint is
        // left as it was.
        if (0 == color)
            return;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setColor(color);
        canvas.drawPath(path, paint);
    }
}
