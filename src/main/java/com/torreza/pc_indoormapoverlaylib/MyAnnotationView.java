package com.torreza.pc_indoormapoverlaylib;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.widget.RelativeLayout;

/**
 * Holds a marker's image (and its callout); m_width2, m_height2 is the anchor inside the view,
 * which sits on the view point mapped through the gesture matrix.
 */
class MyAnnotationView extends RelativeLayout
{
    public float m_width2;
    public float m_height2;
    private final PointF m_c = new PointF();

    MyAnnotationView(Context context, float width2, float height2)
    {
        super(context);
        m_width2 = width2;
        m_height2 = height2;
    }

    /**
     * c is kept so that later gesture changes can move the view without it.
     */
    void update(PointF c, Matrix matrix)
    {
        m_c.set(c);
        update(matrix);
    }

    void update(Matrix matrix)
    {
        PointF p = new PointF();
        Mathe.Transform(matrix, m_c, p);
        // Offsets by the anchor, so the anchor, not the top-left corner, lands on the mapped
        // point.
        setX(p.x - m_width2);
        setY(p.y - m_height2);
    }

    PointF getCenter()
    {
        // Where the anchor sits now; this undoes the offset made in update.
        return new PointF(getX() + m_width2, getY() + m_height2);
    }
}
