/*
 * Places arrow images along a route held in map points. redraw maps the points through the given
 * map-to-screen matrix, so spacing is in screen pixels at any zoom. It reuses the caller's view
 * list in order, adds views when short and removes the surplus from the end, so one view remains
 * per arrow.
 */
package com.torreza.pc_indoormapoverlaylib;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.widget.FrameLayout;

import java.util.List;

/**
 * The arrows along one drawn part of a route.
 */
class Arrows implements IArrows
{
    private final IndoorMap m_map;
    private final List<Mathe.MapPoint> m_points;

    Arrows(IndoorMap map, int zOrder, List<Mathe.MapPoint> points)
    {
        m_map = map;
        m_points = points;
    }

    @Override
    public void remove()
    {
        m_map.removeArrows(this);
    }

    /**
     * Lays an arrow every step pixels along the line on screen, the first step0 pixels from its
     * start, each turned along its segment; views are reused, added and the surplus removed.
     */
    void redraw(Mathe.MyMatrix matrix, Matrix gesture, FrameLayout parent, List<MyArrowView> views, Bitmap arrow,
                float step0, float step)
    {
        int count = 0;
        PointF p0 = new PointF();
        PointF p1 = new PointF();
        // next is the distance of the next arrow along the whole screen line, and done is the
        // length of the segments already passed. For example, step0 10, step 30 and segments 25
        // and 50 long put arrows at t 0.4 on the first segment and at 0.3 and 0.9 on the second.
        float next = step0;
        float done = 0;
        for (int i = 0; i + 1 < m_points.size(); ++i)
        {
            matrix.transformF(m_points.get(i), p0);
            matrix.transformF(m_points.get(i + 1), p1);
            float dx = p1.x - p0.x;
            float dy = p1.y - p0.y;
            float len = (float)Math.sqrt(dx * dx + dy * dy);
            // A segment that maps to a single pixel point has no direction and would divide by
            // zero below; skipping it leaves done unchanged.
            if (0 == len)
                continue;
            float angle = (float)Math.toDegrees(Math.atan2(dy, dx)) + 90; // the bitmap points up
            // step must be positive, or this loop never ends.
            for (; next <= done + len; next += step)
            {
                float t = (next - done) / len;
                MyArrowView view;
                if (count < views.size())
                {
                    view = views.get(count);
                }
                else
                {
                    view = new MyArrowView(parent.getContext());
                    views.add(view);
                    parent.addView(view);
                }
                view.setImageBitmap(arrow);
                view.setLayoutParams(new FrameLayout.LayoutParams(arrow.getWidth(), arrow.getHeight()));
                view.m_c.set(p0.x + dx * t, p0.y + dy * t);
                view.m_angle = angle;
                view.update(gesture);
                ++count;
            }
            done += len;
        }
        while (views.size() > count)
        {
            parent.removeView(views.remove(views.size() - 1));
        }
    }
}
