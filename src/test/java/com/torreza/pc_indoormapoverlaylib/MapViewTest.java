/*
 * Robolectric tests, with native graphics so bitmaps hold real pixels, that launch the example
 * activity afresh before each test. Each test drives the map view with synthetic touches and
 * camera calls, then checks the camera position, the marker and callout views and the route
 * arrows. The pinch and drag helpers replay whole gesture sequences through Touch_, then idle 500
 * ms so that what the gestures start can finish before assertions read the camera. Distances on
 * screen are turned into map units with Zoom2Scale_, the same conversion Camera_ uses.
 */
package com.torreza.pc_indoormapoverlaylib;

import static com.torreza.pc_indoormapoverlaylib.MapTesting.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torreza.example.ExampleActivity;
import com.torreza.example.ExampleLauncher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * What the map does, through the example app: the camera, gestures, tracking, markers, callouts, arrows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapViewTest
{
    private ExampleActivity m_activity;
    private Manager m_manager;
    /**
     * The map view itself, for touches, size and child views.
     */
    private IndoorMap m_map;
    /**
     * The map as the activity exposes it through IMap, used for camera, tracking and selection
     * calls.
     */
    private IMap m_imap;

    @Before
    public void setUp()
    {
        // A new activity for every test, so camera, marks and listeners from one test never reach
        // the next.
        m_activity = ExampleLauncher.Launch_();
        m_manager = m_activity.m_manager;
        m_map = m_activity.m_fragment.getMap();
        m_imap = m_activity.m_map;
    }

    /**
     * The camera target as a map point, so tests can compare it in map units.
     */
    private Mathe.MapPoint center()
    {
        Mathe.MapPoint c = new Mathe.MapPoint(0);
        Mathe.MapPointFromLatLng(m_imap.getCameraPosition().target, c);
        return c;
    }

    /**
     * Two fingers about the view's centre, from d0 apart to d1 apart and turned by the angle.
     */
    private void pinch(float d0, float d1, double degrees)
    {
        // Both fingers start on a horizontal line through the view centre, 2*d0 apart, and end
        // symmetric about it, 2*d1 apart at the given angle. The pair's midpoint never moves, so
        // the centre should not pan. For example, pinch(50, 100, 30) takes the spread from 100 to
        // 200 px (twice as far) and turns it by 30 degrees.
        float cx = m_map.getWidth() * 0.5f;
        float cy = m_map.getHeight() * 0.5f;
        float dx = (float)(d1 * Math.cos(Math.toRadians(degrees)));
        float dy = (float)(d1 * Math.sin(Math.toRadians(degrees)));
        // The pointer index goes in the action's index bits, so POINTER_DOWN and POINTER_UP name
        // the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        Touch_(m_map, MotionEvent.ACTION_DOWN, cx - d0, cy);
        Touch_(m_map, MotionEvent.ACTION_POINTER_DOWN | second, cx - d0, cy, cx + d0, cy);
        Touch_(m_map, MotionEvent.ACTION_MOVE, cx - dx, cy - dy, cx + dx, cy + dy);
        Touch_(m_map, MotionEvent.ACTION_POINTER_UP | second, cx - dx, cy - dy, cx + dx, cy + dy);
        // By the last UP only the first finger is still down, so only its coordinates are sent.
        Touch_(m_map, MotionEvent.ACTION_UP, cx - dx, cy - dy);
        Idle_(500);
    }

    /**
     * A finger down at x, y, past the touch slop, then moved by dx, dy.
     */
    private void drag(float x, float y, float dx, float dy)
    {
        Touch_(m_map, MotionEvent.ACTION_DOWN, x, y);
        // The first 8 px carry the finger past the touch slop; the pan test expects only dx, dy to
        // move the camera.
        Touch_(m_map, MotionEvent.ACTION_MOVE, x + 8, y);
        Touch_(m_map, MotionEvent.ACTION_MOVE, x + 8 + dx, y + dy);
        Touch_(m_map, MotionEvent.ACTION_UP, x + 8 + dx, y + dy);
        Idle_(500);
    }

    @Test
    public void tracksUserLocationAndLevel()
    {
        final List<Integer> modes = new ArrayList<>();
        m_manager.setOnChangedUserTrackingModeListener(modes::add);
        // The user stands on level 0 facing 45 degrees, while level 1 is shown before tracking
        // starts.
        Mathe.MapPoint user = Point_(1.30004, 103.8502);
        m_manager.setUserLocation(Dropped_(user, 0), 45);
        m_manager.showOrdinal(1);
        m_imap.setUserTrackingMode(1);
        Idle_(500);
        // Tracking mode 1 brings back the user's level and centres on the user, without turning
        // the map.
        assertEquals(0, m_manager.getOrdinal());
        assertEquals(user.x, center().x, 0.01);
        assertEquals(user.y, center().y, 0.01);
        assertEquals(0, m_imap.getCameraPosition().bearing, 0.01);
        m_imap.setUserTrackingMode(2);
        Idle_(500);
        // Mode 2 also turns the map by the heading: a heading of 45 gives a bearing of -45.
        assertEquals(-45, m_imap.getCameraPosition().bearing, 0.01);
        drag(100, 100, 50, 0);
        // A pan drops tracking, and the listener hears each mode in order: 1, 2, then 0.
        assertEquals(0, m_imap.getUserTrackingMode());
        assertEquals(Arrays.asList(1, 2, 0), modes);
    }

    @Test
    public void hidesMarkersByZoomRangeAndOverlap()
    {
        int cafe = Feature_(m_manager, "Cafe", 0);
        IMarker icon = m_manager.getMarker(Feature_(m_manager, "Info desk", 0), true);
        IMarker shop = m_manager.getMarker(Feature_(m_manager, "Shop A", 0), false);
        // The cafe has a label marker but no icon marker.
        assertNull(m_manager.getMarker(cafe, true));
        assertTrue(Shown_(m_map, icon));
        assertTrue(Shown_(m_map, shop));
        // the cafe's label lies under the higher-ranked icon
        assertFalse(Shown_(m_map, m_manager.getMarker(cafe, false)));

        // Icons now show only at zooms 10 to 19 and labels at 21 to 22. The test's starting zoom
        // lies in neither range, so both hide at once, with no idle needed.
        m_manager.setZoomLevels((mapLayer, props, isIcon, z) -> {
            z[0] = isIcon ? 10 : 21;
            z[1] = isIcon ? 19 : 22;
        });
        assertFalse(Shown_(m_map, shop));
        assertFalse(Shown_(m_map, icon));
        IndoorCameraPosition cp = m_imap.getCameraPosition();
        m_imap.setCameraPosition(new IndoorCameraPosition(cp.target, 21, 0, 0), false);
        // At zoom 21 the label range holds, so the shop's label comes back.
        Idle_(0);
        assertTrue(Shown_(m_map, shop));
    }

    @Test
    public void setsAndReadsCamera()
    {
        float density = m_map.getResources().getDisplayMetrics().density;
        // a camera set before the first layout waits for it
        new IndoorMap(m_activity, density).setCameraPosition(new IndoorCameraPosition(new Mathe.IndoorLatLng(1.3, 103.85), 20, 0, 0), false);
        Idle_(0);
        m_imap.setCameraPosition(new IndoorCameraPosition(new Mathe.IndoorLatLng(1.30009, 103.8502), 20, 0, 30), false);
        IndoorCameraPosition cp = m_imap.getCameraPosition();
        // Rounding to 1e-7 degrees and 1e-4 in zoom and bearing lets an exact list compare survive
        // the round trip through map points.
        assertEquals(Arrays.asList(1.30009, 103.8502, 20.0, 30.0), Arrays.asList(Math.round(cp.target.latitude * 1e7) / 1e7,
                Math.round(cp.target.longitude * 1e7) / 1e7, Math.round(cp.zoom * 1e4) / 1e4, Math.round(cp.bearing * 1e4) / 1e4));
        m_imap.setCameraPosition(new IndoorCameraPosition(new Mathe.IndoorLatLng(1.3001, 103.8501), 19, 0, 0), true);
        // The animated move is given 500 ms to reach its target.
        Idle_(500);
        cp = m_imap.getCameraPosition();
        assertEquals(19, cp.zoom, 1e-3);
        assertEquals(0, cp.bearing, 1e-3);
        assertEquals(1.3001, cp.target.latitude, 1e-7);
        assertEquals(103.8501, cp.target.longitude, 1e-7);
        m_imap.setVisibleMapRect(new Mathe.MapRect(0, 0, 10, 5), false);
        // The 10 by 5 rect is fitted by its width to the view's shorter side with 15% spare: a 300
        // px short side gives 300 / 10 * 0.85 = 25.5 px per map unit.
        double fit = Math.min(m_map.getWidth(), m_map.getHeight()) / 10.0 * 0.85;
        assertEquals(fit, Mathe.Zoom2Scale_(m_imap.getCameraPosition().zoom, density), fit * 1e-5);
    }

    @Test
    public void boundsAndMaxZoomHoldCameraAfterGestures()
    {
        m_map.setMaxZoom(20.5);
        // The spread goes from 40 to 160 px, four times, which would add two zoom levels; the cap
        // of 20.5 wins.
        pinch(20, 80, 0);
        assertEquals(20.5, m_imap.getCameraPosition().zoom, 1e-3);
        Mathe.MapRect bounds = m_manager.getMapBounds();
        Mathe.MapPoint mid = new Mathe.MapPoint(0);
        bounds.getCenter(mid);
        // A long drag toward the lower right pushes the target far off; it is held where its y is
        // half the bounds' diagonal below the bounds' centre y.
        drag(10, 10, 290, 390);
        assertEquals(bounds.getDiagonal() * 0.5, mid.y - center().y, 1e-3);
    }

    @Test
    public void pinchTurnAndPanMoveTheMap()
    {
        IndoorCameraPosition cp0 = m_imap.getCameraPosition();
        Mathe.MapPoint c0 = center();
        pinch(50, 100, 30);
        IndoorCameraPosition cp = m_imap.getCameraPosition();
        // The spread doubles from 100 to 200 px, which adds exactly one zoom level; the bearing
        // follows the 30 degree turn.
        assertEquals(cp0.zoom + 1, cp.zoom, 1e-3);
        assertEquals(30, cp.bearing, 1e-3);
        assertEquals(c0.x, center().x, 1e-3);
        assertEquals(c0.y, center().y, 1e-3);

        // Resetting to the first position isolates the pan check from the pinch.
        m_imap.setCameraPosition(cp0, false);
        double scale = Mathe.Zoom2Scale_(cp0.zoom, m_map.getResources().getDisplayMetrics().density);
        drag(100, 100, 50, 30);
        // At cp0's zoom, 50 px is 50 / scale map units; the centre moves against the finger so the
        // map follows it.
        assertEquals(c0.x - 50 / scale, center().x, 1e-2);
        assertEquals(c0.y - 30 / scale, center().y, 1e-2);
    }

    @Test
    public void tapAndLongPressReachDelegate()
    {
        Mathe.MapPoint cafeCenter = Point_(1.300135, 103.8500675);
        PointF s = Screen_(m_map, cafeCenter);
        Tap_(m_map, s);
        // The tap reaches the delegate as a map point, within 0.2 map units of the tapped cafe
        // centre.
        assertEquals(cafeCenter.x, m_activity.m_delegate.m_shortClick.x, 0.2);
        assertEquals(cafeCenter.y, m_activity.m_delegate.m_shortClick.y, 0.2);
        assertNull(m_activity.m_delegate.m_longPress);
        Touch_(m_map, MotionEvent.ACTION_DOWN, s.x, s.y);
        // Holding for 600 ms of looper time turns the press into a long press, which reports the
        // feature under the finger.
        Idle_(600);
        Touch_(m_map, MotionEvent.ACTION_UP, s.x, s.y);
        assertEquals(Feature_(m_manager, "Cafe", 0), m_activity.m_delegate.m_longPress.m_featureIndex);
        // with no level shown, a long press finds no feature
        m_manager.showOrdinal(Manager.kPC_IndoorMapInvalidLevel);
        Touch_(m_map, MotionEvent.ACTION_DOWN, s.x, s.y);
        Idle_(600);
        assertEquals(-1, m_activity.m_delegate.m_longPress.m_featureIndex);
    }

    @Test
    public void calloutsOpenCloseAndReport()
    {
        final List<String> heard = new ArrayList<>();
        final IMarker[] selected = {null};
        m_imap.setCalloutListener(new IMap.CalloutListener()
        {
            @Override
            public View createCalloutView(Context context, IMarker marker)
            {
                // Returning null leaves the callout to the map, whose height the assertions below
                // compare with a text bitmap.
                return null;
            }

            @Override
            public void onCalloutClick(IMarker marker)
            {
                heard.add("click");
            }

            @Override
            public void onSelectedMarker(IMarker marker)
            {
                heard.add("select");
                selected[0] = marker;
            }

            @Override
            public void onDeselectedMarker(IMarker marker)
            {
                heard.add("deselect");
            }
        });
        // The 14 and 10 set here are the same values passed to CreateBitmapForText for the
        // expected callout height below.
        m_map.setCalloutFontSize(14, 10);
        Mathe.MapPoint p = Point_(1.30004, 103.8502);
        // A dropped point with no feature is shown by a pin whose title is Dropped pin.
        m_manager.createMark(Dropped_(p, 0), 0, 0, Color.RED, false, "pin");
        Idle_(0);
        PointF s = Screen_(m_map, p);
        Tap_(m_map, new PointF(s.x, s.y - 10)); // the pin stands above its point
        ViewGroup pin = View_(m_map, selected[0]);
        // Selection adds the callout as a second child of the marker's view.
        assertEquals(2, pin.getChildCount());
        View callout = pin.getChildAt(1);
        assertEquals(Utils.CreateBitmapForText("Dropped pin", 14, Color.BLACK, null, 10, 0, 0, 0, null).getHeight(),
                callout.getLayoutParams().height);
        // Clicking the callout reports click; a tap on an empty corner then deselects and removes
        // the callout.
        callout.performClick();
        Tap_(m_map, new PointF(10, 10));
        assertEquals(1, pin.getChildCount());
        assertEquals(Arrays.asList("select", "click", "deselect"), heard);

        IMarker shop = m_manager.getMarker(Feature_(m_manager, "Shop A", 0), false);
        // Selecting in code fires the same select and deselect events as a tap does.
        m_imap.selectMarker(shop);
        assertEquals(Utils.CreateBitmapForText("Shop A", 14, Color.BLACK, "shop", 10, 0, 0, 0, null).getHeight(),
                View_(m_map, shop).getChildAt(1).getLayoutParams().height);
        m_imap.deselectMarker(shop);
        assertEquals(1, View_(m_map, shop).getChildCount());
        assertEquals(Arrays.asList("select", "click", "deselect", "select", "deselect"), heard);
    }

    @Test
    public void arrowsWalkAlongDrawnRoute()
    {
        // The 12 is the arrow bitmap height checked below, and the 16 matches how far the first
        // arrow moves in 2000 ms.
        m_map.setArrowParams(10, 12, Color.RED, 16, 40);
        Manager.RouteResult r = Route_(m_manager, At_(m_manager, "Cafe", 0), At_(m_manager, "Office", 1))[0];
        m_manager.createRoute(r.m_lines, new IndoorPolylineOptions().color(Color.BLUE).width(4), "r");
        Idle_(0);
        // Child 3 holds the route's arrow views; the route here should yield at least three.
        ViewGroup arrows = (ViewGroup)m_map.getChildAt(3);
        assertTrue(arrows.getChildCount() >= 3);
        ImageView first = (ImageView)arrows.getChildAt(0);
        assertEquals(12, ((BitmapDrawable)first.getDrawable()).getBitmap().getHeight());
        // Pixel 5, 8 lies inside the 12 px arrow and carries its colour.
        assertEquals(Color.RED, ((BitmapDrawable)first.getDrawable()).getBitmap().getPixel(5, 8));
        float x = first.getX();
        float y = first.getY();
        Idle_(2000);
        assertEquals(x - 16, first.getX(), 0.5); // back along the corridor
        assertEquals(y, first.getY(), 0.5);
        // a detached map stops stepping, and steps again once back
        ViewGroup parent = (ViewGroup)m_map.getParent();
        // Detached from its parent, the map stops moving its arrows: 2000 ms later the first one
        // has not moved.
        parent.removeView(m_map);
        Idle_(2000);
        assertEquals(x - 16, first.getX(), 0.5);
        parent.addView(m_map);
        Idle_(2000);
        // Back in place, it steps on and its y changes by more than 1 px.
        assertNotEquals(y, first.getY(), 1); // round the corner
        m_manager.dropRoute("r");
        // Dropping the route clears the arrows at once, with no idle.
        assertEquals(0, arrows.getChildCount());
    }

    @Test
    public void showsEvaluationMark()
    {
        // The mark is the map's last child.
        TextView mark = (TextView)m_map.getChildAt(m_map.getChildCount() - 1);
        assertEquals("Evaluation", mark.getText().toString());
        assertEquals(View.VISIBLE, mark.getVisibility());
    }
}
