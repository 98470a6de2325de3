/*
 * Helpers for reading venue GeoJSON and for drawing. ReadCoord turns a coordinate array into a map
 * point, and ReadLineString and ReadLineStrings build on it to make point sequences. Those
 * sequences can compute their bounds and test whether a point lies inside. The rest treat JSON
 * null strings as empty, log under one tag, render label text into a bitmap and put an evaluation
 * mark over the map view.
 */
package com.torreza.pc_indoormapoverlaylib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Utils
{
    private Utils()
    {
    }

    /**
     * A sequence of map points used as a line or polygon ring; m_bounds stays null until one of
     * the buildBounds methods runs.
     */
    public static class MyLineString
    {
        public ArrayList<Mathe.MapPoint> m_points = new ArrayList<>();
        public Mathe.MapRect m_bounds;

        public void buildBounds()
        {
            // A fresh rect each time, so bounds from earlier points do not linger; with no points
            // it stays an empty MapRect.
            m_bounds = new Mathe.MapRect();
            for (Mathe.MapPoint p : m_points)
                m_bounds.include(p);
        }

        public void buildBounds(Mathe.MapRect rect)
        {
            buildBounds();
            // Grows the caller's rect to cover this line as well, so calling this for every line
            // gathers their overall extent.
            rect.union(m_bounds);
        }

        /**
         * Even-odd test of the point against the ring.
         */
        public boolean contains(Mathe.MapPoint p)
        {
            boolean inside = false;
            int n = m_points.size();
            // j trails i by one, starting at the last point, so the closing edge from the last
            // point back to the first is tested without the ring repeating its first point.
            for (int i = 0, j = n - 1; i < n; j = i++)
            {
                Mathe.MapPoint pi = m_points.get(i);
                Mathe.MapPoint pj = m_points.get(j);
                // An edge counts when it straddles the horizontal through p and crosses it to the
                // right of p. The straddle test also keeps pj.y - pi.y nonzero, so this never
                // divides by zero. For the square (0,0),(2,0),(2,2),(0,2) and p = (1,1), only the
                // edge at x = 2 crosses right of p, so inside ends true.
                if ((pi.y > p.y) != (pj.y > p.y) && p.x < (pj.x - pi.x) * (p.y - pi.y) / (pj.y - pi.y) + pi.x)
                    inside = !inside;
            }
            return inside;
        }
    }

    /**
     * GeoJSON [lon, lat] to a map point.
     */
    public static void ReadCoord(JSONArray coord, Mathe.MapPoint out)
    {
        // The IndoorLatLng constructor takes latitude first, so index 1 goes in before index 0; a
        // missing entry reads as NaN through optDouble.
        Mathe.MapPointFromLatLng(new Mathe.IndoorLatLng(coord.optDouble(1), coord.optDouble(0)), out);
    }

    public static MyLineString ReadLineString(JSONArray coords)
    {
        MyLineString ls = new MyLineString();
        int n = coords.length();
        for (int i = 0; i < n; ++i)
        {
            // Each point is a new object because ReadCoord writes into it; reusing one would leave
            // every entry holding the same coordinates.
            Mathe.MapPoint p = new Mathe.MapPoint(0);
            ReadCoord(coords.optJSONArray(i), p);
            ls.m_points.add(p);
        }
        return ls;
    }

    public static ArrayList<MyLineString> ReadLineStrings(JSONArray arr)
    {
        int n = arr.length();
        ArrayList<MyLineString> ret = new ArrayList<>(n);
        for (int i = 0; i < n; ++i)
            ret.add(ReadLineString(arr.optJSONArray(i)));
        return ret;
    }

    /**
     * The string, or "" when the key is missing or JSON null.
     */
    public static String OptString(JSONObject obj, String key)
    {
        return obj.isNull(key) ? "" : obj.optString(key);
    }

    public static void Log(String msg)
    {
        android.util.Log.i("IndoorMap", msg);
    }

    /**
     * A bitmap just large enough for the title line and, when there is one, the subtitle line
     * under it, with the paddings around them.
     */
    public static Bitmap CreateBitmapForText(String title, float titleSize, int color, String subtitle, float subtitleSize,
                                             int backgroundColor, int paddingH, int paddingV, Typeface typeface)
    {
        // A null or empty subtitle adds no line, so its width and height stay 0.
        boolean hasSubtitle = null != subtitle && !subtitle.isEmpty();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setTypeface(typeface);
        paint.setTextSize(titleSize);
        Paint.FontMetrics tm = paint.getFontMetrics();
        float tw = paint.measureText(title);
        // A line's height is descent minus ascent; ascent is negative, so this is the full span
        // above and below the baseline.
        float th = tm.descent - tm.ascent;
        float sw = 0;
        float sh = 0;
        Paint.FontMetrics sm = null;
        if (hasSubtitle)
        {
            paint.setTextSize(subtitleSize);
            sm = paint.getFontMetrics();
            sw = paint.measureText(subtitle);
            sh = sm.descent - sm.ascent;
        }
        float textW = Math.max(tw, sw);
        // Rounded up so no glyph is clipped, and kept at least 1 because createBitmap rejects a
        // zero size. For example, a text width of 40.3 with paddingH 5 gives 41 + 10 = 51.
        int w = Math.max(1, (int)Math.ceil(textW) + 2 * paddingH);
        int h = Math.max(1, (int)Math.ceil(th + sh) + 2 * paddingV);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A background of 0 leaves the new bitmap's pixels transparent.
        canvas.drawColor(backgroundColor);
        // The paint still holds the subtitle size from measuring, so the title size is set back
        // before drawing.
        paint.setTextSize(titleSize);
        // Each line is centred within the wider of the two widths; for example, tw 40 and sw 60
        // put the title 10 to the right of the padding. The baseline sits -ascent below the top
        // padding, so the tallest glyphs reach the padding edge.
        canvas.drawText(title, paddingH + (textW - tw) * 0.5f, paddingV - tm.ascent, paint);
        if (hasSubtitle)
        {
            paint.setTextSize(subtitleSize);
            // The subtitle's baseline lies below the whole title line: top padding, then the title
            // height, then the subtitle's own ascent.
            canvas.drawText(subtitle, paddingH + (textW - sw) * 0.5f, paddingV + th - sm.ascent, paint);
        }
        return bitmap;
    }

    /**
     * The evaluation mark, on top of the map's layers.
     */
    public static void AddEval_(IndoorMap map)
    {
        // The label sizes to its text and sits in the top-start corner; addView appends it after
        // the existing children, so FrameLayout draws it over them.
        TextView tv = new TextView(map.getContext());
        tv.setText("Evaluation");
        tv.setTextSize(12);
        tv.setTextColor(Color.RED);
        map.addView(tv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
    }
}
