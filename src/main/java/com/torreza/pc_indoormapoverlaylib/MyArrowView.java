package com.torreza.pc_indoormapoverlaylib;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.widget.ImageView;

/**
 * One arrow of a route, centred on its view point mapped through the gesture matrix.
 */
class MyArrowView extends ImageView
{
    final PointF m_c = new PointF();
    float m_angle;

    MyArrowView(Context context)
    {
        super(context);
    }

    /**
     * Needs layout params with a width and height before the first call. The arrow turns by
     * m_angle plus the matrix's own rotation, read from its first column.
     */
    void update(Matrix matrix)
    {
        PointF p = new PointF();
        Mathe.Transform(matrix, m_c, p);
        setX(p.x - getLayoutParams().width * 0.5f);
        setY(p.y - getLayoutParams().height * 0.5f);
        float[] v = new float[9];
        matrix.getValues(v);
        setRotation(m_angle + (float)Math.toDegrees(Math.atan2(v[Matrix.MSKEW_Y], v[Matrix.MSCALE_X])));
    }
}
