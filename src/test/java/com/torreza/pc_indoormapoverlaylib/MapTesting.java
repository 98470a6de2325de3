/*
 * Static helpers that the Robolectric map tests share. They advance the main looper, turn latitude
 * and longitude into map points, and rebuild the camera matrix from the map's current camera
 * position to find where a point falls on screen or in a layer's bitmap. They also synthesise
 * touches, find a marker's view by its pin bitmap, and wrap route and feature lookups. The
 * geometry helpers read the live camera on each call, so a test must let camera changes run (for
 * example with Idle_) before using them.
 */
package com.torreza.pc_indoormapoverlaylib;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torreza.example.ExampleLauncher;

import java.time.Duration;

/**
 * What the tests share: where a map point stands on screen and in a layer's bitmap, touches,
 * the marker views, routes and features by name.
 */
final class MapTesting
{
    /**
     * Only static helpers; no instances.
     */
    private MapTesting()
    {
    }

    static void Idle_(long ms)
    {
        // Runs main-looper tasks falling due within ms of fake time; Idle_(0) runs only those
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static Mathe.MapPoint Point_(double lat, double lon)
    {
        // MapPointFromLatLng fills its second argument, so a blank point is made first and
        // returned once filled.
        Mathe.MapPoint p = new Mathe.MapPoint(0);
        Mathe.MapPointFromLatLng(new Mathe.IndoorLatLng(lat, lon), p);
        return p;
    }

    /**
     * The camera's map-to-pixels matrix for a w by h area.
     */
    static Mathe.MyMatrix Camera_(IndoorMap map, int w, int h)
    {
        IndoorCameraPosition cp = map.getCameraPosition();
        Mathe.MapPoint c = new Mathe.MapPoint(0);
        Mathe.MapPointFromLatLng(cp.target, c);
        // The zoom becomes pixels per map unit through the display density, and the bearing, held
        // in degrees, is turned into radians for PrepareMatrix.
        double scale = Mathe.Zoom2Scale_(cp.zoom, map.getResources().getDisplayMetrics().density);
        return Mathe.PrepareMatrix(w, h, c, scale, Math.toRadians(cp.bearing));
    }

    static PointF Screen_(IndoorMap map, Mathe.MapPoint p)
    {
        PointF ret = new PointF();
        // Built for the view's own size, so the result is in view pixels as touches use them.
        Camera_(map, map.getWidth(), map.getHeight()).transformF(p, ret);
        return ret;
    }

    /**
     * The colour that a layer's bitmap (0 or 1) has at a map point.
     */
    static int Pixel_(IndoorMap map, int layer, Mathe.MapPoint p)
    {
        // Layer views sit at even child indices: layer 0 at child 0, layer 1 at child 2. The
        // matrix is built for the bitmap's size, not the view's.
        Bitmap bm = ((BitmapDrawable)((ImageView)map.getChildAt(2 * layer)).getDrawable()).getBitmap();
        PointF s = new PointF();
        Camera_(map, bm.getWidth(), bm.getHeight()).transformF(p, s);
        // Coordinates are truncated toward zero, so a point at 12.9, 4.2 reads pixel 12, 4.
        return bm.getPixel((int)s.x, (int)s.y);
    }

    /**
     * The view that shows a marker, or null.
     */
    static ViewGroup View_(IndoorMap map, IMarker marker)
    {
        // Marker views are the children of child 1, and a marker is matched by the same bitmap
        // object (==) shown in the first ImageView of its view group.
        Bitmap bm = ((MarkerMyMarker)marker).m_marker.m_pinInfo.m_bitmap;
        ViewGroup parent = (ViewGroup)map.getChildAt(1);
        for (int i = 0; i < parent.getChildCount(); ++i)
        {
            ViewGroup v = (ViewGroup)parent.getChildAt(i);
            if (((BitmapDrawable)((ImageView)v.getChildAt(0)).getDrawable()).getBitmap() == bm)
                return v;
        }
        return null;
    }

    static boolean Shown_(IndoorMap map, IMarker marker)
    {
        View v = View_(map, marker);
        // A marker with no view counts as not shown.
        return null != v && v.getVisibility() == View.VISIBLE;
    }

    /**
     * A touch of one or more fingers at x0, y0, x1, y1...
     */
    static void Touch_(IndoorMap map, int action, float... xy)
    {
        // Integer division drops an odd trailing value: five floats make two pointers.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; ++i)
        {
            props[i] = new MotionEvent.PointerProperties();
            // Ids follow index order, 0 to n-1, so pointer index and id agree in every event.
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down and event time are both now; the remaining arguments are meta state, button state,
        // x and y precision 1, device, edge flags, source and flags, all zero except the
        // precisions.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    static void Tap_(IndoorMap map, PointF p)
    {
        Touch_(map, MotionEvent.ACTION_DOWN, p.x, p.y);
        Touch_(map, MotionEvent.ACTION_UP, p.x, p.y);
        // Lets whatever the map posts on the up event run before the caller checks results.
        Idle_(0);
    }

    static Manager.RouteResult[] Route_(Manager manager, Manager.Location from, Manager.Location to)
    {
        // One-element arrays let the anonymous callback hand back its result and a flag that
        // Settle_ polls.
        final Manager.RouteResult[][] ret = {null};
        final boolean[] done = {false};
        manager.calcRoute(from, to, new Manager.CalcRouteCallback()
        {
            @Override
            public void onIndoorMapManagerRouteCalculated(Manager.RouteResult[] results)
            {
                ret[0] = results;
                done[0] = true;
            }
        });
        ExampleLauncher.Settle_(() -> done[0]);
        // Whatever the callback stored, which may itself be null when no route was found.
        return ret[0];
    }

    /**
     * The feature of that name on that level.
     */
    static int Feature_(Manager manager, String name, int ordinal)
    {
        // Each index listed under the name is turned into a Location to read its level. The first
        // one on the asked ordinal wins, and -1 comes back when none is there.
        for (int i : manager.getFeatureNames().get(name))
        {
            if (new Manager.Location(manager, i, null, null, null).m_coord3D.m_ordinal == ordinal)
                return i;
        }
        return -1;
    }

    static Manager.Location At_(Manager manager, String name, int ordinal)
    {
        // A name missing on that level passes -1 as the feature index.
        return new Manager.Location(manager, Feature_(manager, name, ordinal), null, null, null);
    }

    static Manager.Location Dropped_(Mathe.MapPoint p, int ordinal)
    {
        // No manager and feature -1, so the location is a bare point on a level, not tied to a
        // feature.
        return new Manager.Location(null, -1, new Coordinate3D(p, ordinal), null, null);
    }
}
