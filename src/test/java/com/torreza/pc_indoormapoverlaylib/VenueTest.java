/*
 * Robolectric tests that launch the example activity with its venue and check what Manager makes
 * of it. They cover level ordinals and bounds, feature properties, hit testing, name and category
 * search, marks and their pins, and routes through the indoor graph. They also check the
 * directions path against a local stub server, and parcelling a Location. A few tests build
 * Navigation directly from small JSON graphs to pin down path lengths and failures; the rest go
 * through the loaded venue and wait on callbacks via Route_ or Settle_.
 */
package com.torreza.pc_indoormapoverlaylib;

import static com.torreza.pc_indoormapoverlaylib.MapTesting.*;
import static org.junit.Assert.*;

import android.graphics.Color;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;
import com.torreza.example.ExampleActivity;
import com.torreza.example.ExampleLauncher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.DirectionsServer;

/**
 * What the manager does with a venue, through the example app: loading, levels, features, search, marks, routes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VenueTest
{
    /**
     * The cafe's centre, computed once when the class loads and shared by several tests.
     */
    private static final Mathe.MapPoint s_cafeCenter = Point_(1.300135, 103.8500675);
    private ExampleActivity m_activity;
    private Manager m_manager;
    private IndoorMap m_map;

    @Before
    public void setUp()
    {
        m_activity = ExampleLauncher.Launch_();
        m_manager = m_activity.m_manager;
        m_map = m_activity.m_fragment.getMap();
    }

    /**
     * Keeps search order and duplicates, so tests can compare result lists exactly.
     */
    private List<String> names(List<Manager.FeatureDesc> found)
    {
        List<String> ret = new ArrayList<>();
        for (Manager.FeatureDesc fd : found)
            ret.add(fd.m_name);
        return ret;
    }

    @Test
    public void loadsVenue()
    {
        assertEquals(Arrays.asList(0, 1), m_manager.getLevelOrdinals());
        Mathe.MapRect bounds = m_manager.getMapBounds();
        Mathe.MapPoint sw = Point_(1.3, 103.85);
        // The bounds start at the south-west corner's x, and span about 40.08 by 20.04 map units.
        assertEquals(sw.x, bounds.x, 1e-6);
        assertEquals(40.08, bounds.w, 0.01);
        assertEquals(20.04, bounds.h, 0.01);
        assertEquals(2, m_manager.getFeatureNames().get("Elevator A").size());
        // loading again replaces the names
        m_activity.m_initialized = false;
        m_activity.initialize();
        ExampleLauncher.Settle_(() -> m_activity.m_initialized);
        assertEquals(2, m_manager.getFeatureNames().get("Elevator A").size());
        int cafe = Feature_(m_manager, "Cafe", 0);
        // The cafe's properties, layer and level-0 coordinate come from the reloaded data.
        assertEquals("restaurant", m_manager.propsForFeature(cafe).optString("CATEGORY"));
        assertEquals("Units", m_manager.mapLayerForFeature(cafe));
        Coordinate3D c = new Coordinate3D(0);
        m_manager.getFeatureCoordinate3D(cafe, c);
        assertEquals(0, c.m_ordinal);
        assertEquals(s_cafeCenter.x, c.m_coordinate.x, 1e-6);
        assertEquals(s_cafeCenter.y, c.m_coordinate.y, 1e-6);
    }

    @Test
    public void showsLevel()
    {
        assertEquals(0, m_manager.getOrdinal());
        // Only level 0 has been loaded so far.
        assertEquals(Arrays.asList(0), m_activity.m_delegate.m_levelsLoaded);
        // Layer 0 paints the cafe yellow on level 0.
        assertEquals(Color.YELLOW, Pixel_(m_map, 0, s_cafeCenter));
        // Shop A's hole shows the floor under it
        assertEquals(Color.LTGRAY, Pixel_(m_map, 0, Point_(1.300135, 103.8502925)));
        assertNotNull(m_manager.getMarker(Feature_(m_manager, "Cafe", 0), false));
        assertNotNull(m_manager.getMarker(Feature_(m_manager, "Info desk", 0), true));
        m_manager.showOrdinal(1);
        Idle_(0);
        assertEquals(Arrays.asList(0, 1), m_activity.m_delegate.m_levelsLoaded);
        // Showing level 1 loads it, repaints layer 0 at the same point in green and drops level
        // 0's markers.
        assertEquals(Color.GREEN, Pixel_(m_map, 0, s_cafeCenter));
        assertNull(m_manager.getMarker(Feature_(m_manager, "Cafe", 0), false));
    }

    @Test
    public void enumeratesAskedLevelUntilStopped()
    {
        final List<String> seen = new ArrayList<>();
        // The callback returns false after each add, so enumeration goes on: level 1 yields its 6
        // features, Office among them and not the cafe. Returning true stops it, as the next call
        // shows by stopping after one feature.
        m_manager.enumerateFeatures(1, (featureIndex, mapLayer, props) -> !seen.add(Utils.OptString(props, "NAME")));
        assertEquals(6, seen.size());
        assertTrue(seen.contains("Office"));
        assertFalse(seen.contains("Cafe"));
        seen.clear();
        m_manager.enumerateFeatures(0, (featureIndex, mapLayer, props) -> seen.add(mapLayer));
        assertEquals(1, seen.size());
    }

    @Test
    public void hitTestsSelectableTopmostAndHoles()
    {
        int cafe = Feature_(m_manager, "Cafe", 0);
        // The cafe centre hits the cafe; a point in Shop A's hole hits nothing selectable.
        assertEquals(cafe, m_manager.featureAt(s_cafeCenter, 0));
        assertEquals(Feature_(m_manager, "Shop A", 0), m_manager.featureAt(Point_(1.30011, 103.85027), 0));
        assertEquals(-1, m_manager.featureAt(Point_(1.300135, 103.8502925), 0));
        // the walkway is not selectable, yet it is there
        Mathe.MapPoint corridor = Point_(1.30004, 103.85005);
        assertEquals(-1, m_manager.featureAt(corridor, 0));
        List<Integer> all = new ArrayList<>();
        // Given false, featuresAt still returns -1 here, yet it fills the list with every feature
        // under the point, the walkway first.
        assertEquals(-1, m_manager.featuresAt(corridor, 0, false, all));
        assertEquals("walkway", m_manager.propsForFeature(all.get(0)).optString("CATEGORY"));
        all.clear();
        m_manager.featuresAt(s_cafeCenter, 0, false, all);
        assertEquals(3, all.size()); // the cafe on top, then the floor and the venue
        assertEquals(cafe, (int)all.get(0));
    }

    @Test
    public void searchesByNameAndCategory()
    {
        // A one-character keyword yields null, while two characters yield an empty list.
        assertNull(m_manager.search("c", "CATEGORY"));
        // Matching ignores case: caF finds Cafe.
        assertEquals(Arrays.asList("Cafe"), names(m_manager.search("caF", "CATEGORY")));
        // coffee finds both Cafe and Lounge.
        assertEquals(Arrays.asList("Cafe", "Lounge"), names(m_manager.search("coffee", "CATEGORY")));
        // a keyword under 3 characters must match whole
        assertTrue(m_manager.search("co", "CATEGORY").isEmpty());
        final List<Manager.FeatureDesc> found = new ArrayList<>();
        m_manager.searchAsync("elev", "CATEGORY", new Manager.SearchCallback()
        {
            @Override
            public void onSearchDone(List<Manager.FeatureDesc> features)
            {
                found.addAll(features);
            }
        });
        // The async search reports through its callback; the test waits until something arrives.
        ExampleLauncher.Settle_(() -> !found.isEmpty());
        assertEquals(Arrays.asList("Elevator A", "Elevator A"), names(found));
    }

    @Test
    public void marksOutlineOrPinAndFollowLevels()
    {
        // a line has no outline either: a pin shows it
        ViewGroup pins = (ViewGroup)m_map.getChildAt(1);
        int views = pins.getChildCount();
        // Queue gets a pin, one more child under the marker views.
        m_manager.createMark(At_(m_manager, "Queue", 0), Color.RED, 3, Color.RED, false, "line");
        Idle_(0);
        assertEquals(views + 1, pins.getChildCount());
        Manager.Location office = At_(m_manager, "Office", 1);
        m_manager.createMark(office, Color.RED, 3, Color.RED, false, "office");
        Mathe.MapPoint officeEdge = Point_(1.300135, 103.850135);
        Idle_(0);
        // The office lies on level 1, so its outline is not drawn while level 0 is shown.
        assertNotEquals(Color.RED, Pixel_(m_map, 0, officeEdge));
        m_manager.showOrdinal(1);
        Idle_(0);
        assertEquals(Color.RED, Pixel_(m_map, 0, officeEdge));
        // The mark returns the very Location it was given.
        assertSame(office, m_manager.markLocation("office"));
        String[] titles = new String[2];
        m_manager.getTitleForLocation(office, titles);
        // titles[0] holds the feature's name and titles[1] the mark's name.
        assertEquals(Arrays.asList("Office", "office"), Arrays.asList(titles));

        // a dropped location has no outline: a pin shows it, and moves with it
        views = pins.getChildCount();
        Manager.Location dropped = Dropped_(Point_(1.30004, 103.85005), 1);
        m_manager.getTitleForLocation(dropped, titles);
        assertEquals("Dropped pin", titles[0]);
        m_manager.createMark(dropped, Color.RED, 3, Color.RED, false, "pin");
        Idle_(0);
        assertEquals(views + 1, pins.getChildCount());
        View pin = pins.getChildAt(views);
        float x = pin.getX();
        // The point moves 0.0001 degrees of longitude east; an unknown mark name is refused.
        assertTrue(m_manager.setMarkLocation("pin", Dropped_(Point_(1.30004, 103.85015), 1)));
        assertFalse(m_manager.setMarkLocation("none", dropped));
        Idle_(0);
        // 0.0001 degrees of longitude is about 11.1 map units here, so the pin shifts by that
        // times the pixel scale, which the test computes at density 1.
        assertEquals(x + 11.1 * Mathe.Zoom2Scale_(m_map.getZoom(), 1), pin.getX(), 1);
        // moved onto a room, the mark outlines it and its pin goes
        m_manager.setMarkLocation("pin", At_(m_manager, "Lounge", 1));
        Idle_(0);
        assertEquals(views, pins.getChildCount());
        m_manager.dropMark("pin");
        m_manager.dropMark("office");
        Idle_(0);
        // With both marks dropped, the pin count is back and the office outline is gone.
        assertEquals(views, pins.getChildCount());
        assertNull(m_manager.markLocation("pin"));
        assertNotEquals(Color.RED, Pixel_(m_map, 0, officeEdge));
    }

    @Test
    public void routesIndoorThroughElevator()
    {
        Manager.RouteResult[] results = Route_(m_manager, At_(m_manager, "Cafe", 0), At_(m_manager, "Office", 1));
        assertTrue(m_manager.canCalcRoute());
        assertEquals(1, results.length);
        Manager.RouteResult r = results[0];
        assertTrue(r.m_isIndoor);
        assertEquals(55, r.m_length); // walks of 7 m at both ends and links of 11, 7, 5, 7, 11
        // 55 m at 4 km/h (about 1.11 m/s) takes 49.5 s, reported as 49.
        assertEquals(49, r.m_duration);
        assertEquals(2, r.m_steps.size());
        // The first step has no instruction; the second takes the elevator and lands on level 1.
        assertEquals("", r.m_steps.get(0).m_instructions);
        assertEquals("Take Elevator A to level 1", r.m_steps.get(1).m_instructions);
        assertEquals(1, r.m_steps.get(1).m_ordinal);
        // The line starts on level 0 and ends on level 1.
        assertEquals(0, r.m_lines.get(0).m_ordinal);
        assertEquals(1, r.m_lines.get(r.m_lines.size() - 1).m_ordinal);

        m_manager.createRoute(r.m_lines, new IndoorPolylineOptions().color(Color.BLUE).width(4), "r");
        Idle_(0);
        assertTrue(m_manager.routeExists("r"));
        // Layer 1 holds the drawn route: blue at a point on it, transparent once dropped.
        assertEquals(Color.BLUE, Pixel_(m_map, 1, Point_(1.300072, 103.85012)));
        m_manager.dropRoute("r");
        Idle_(0);
        assertFalse(m_manager.routeExists("r"));
        assertEquals(0, Color.alpha(Pixel_(m_map, 1, Point_(1.300072, 103.85012))));
    }

    @Test
    public void timesRouteAtFourKilometresAnHour()
    {
        // from route point 0 to route point 8: links of 11, 7, 5 and 7 m, no walks
        Manager.RouteResult r = Route_(m_manager, Dropped_(Point_(1.300072, 103.8500675), 0),
                Dropped_(Point_(1.300072, 103.8501665), 1))[0];
        assertEquals(30, r.m_length);
        // 30 m at 4000 m per 3600 s takes exactly 27 s.
        assertEquals(27, r.m_duration);
    }

    @Test
    public void stepFreeRoutingAvoidsStairs()
    {
        Manager.Location shop = At_(m_manager, "Shop A", 0);
        Manager.Location lounge = At_(m_manager, "Lounge", 1);
        // By default the route takes the stairs; nav index 1 sends it through the elevator.
        assertEquals("Take Stairs to level 1", Route_(m_manager, shop, lounge)[0].m_steps.get(1).m_instructions);
        assertTrue(m_manager.setNavIndex(1));
        assertEquals(1, m_manager.getNavIndex());
        assertEquals("Take Elevator A to level 1", Route_(m_manager, shop, lounge)[0].m_steps.get(1).m_instructions);

        final boolean[] done = {false};
        m_manager.calcRoute(shop, lounge, new Manager.CalcRouteCallback()
        {
            @Override
            public void onIndoorMapManagerRouteCalculated(Manager.RouteResult[] results)
            {
                done[0] = true;
            }
        });
        // While a calculation is pending, no new one may start and the nav index cannot change;
        // both are allowed again once it is done.
        assertFalse(m_manager.canCalcRoute());
        assertFalse(m_manager.setNavIndex(0));
        ExampleLauncher.Settle_(() -> done[0]);
        assertTrue(m_manager.setNavIndex(0));
    }

    @Test
    public void noIndoorPathGivesNull() throws Exception
    {
        // The only link lists 2 under skip, and the graph is built with index 2, so no link can be
        // used.
        Navigation nav = new Navigation(new JSONObject("{\"coordinates\":[[103.85,1.3],[103.851,1.3]],"
                + "\"level_coords\":{\"0\":[0,2]},\"links\":[[{\"i\":1,\"d\":9,\"skip\":[2]}],[]]}"), 2);
        double[] len = {-1};
        List<Manager.IndoorMapStep> steps = new ArrayList<>();
        assertNull(nav.getPath(m_manager, Dropped_(Point_(1.3, 103.85), 0), Dropped_(Point_(1.3, 103.851), 0), len, steps));
        // With no path, the length array is left untouched.
        assertEquals(-1, len[0], 0);
        // Level 7 does not exist in the venue, so no route reaches it.
        assertNull(Route_(m_manager, At_(m_manager, "Cafe", 0), Dropped_(s_cafeCenter, 7)));
    }

    @Test
    public void measuresEndWalksInGroundMetres() throws Exception
    {
        // at 60° a map metre is half a ground metre; each end lies 0.0001° of longitude off its route point
        Navigation nav = new Navigation(new JSONObject("{\"coordinates\":[[10,60],[10.001,60]],"
                + "\"level_coords\":{\"0\":[0,2]},\"links\":[[{\"i\":1,\"d\":50}],[]]}"), 0);
        double[] len = {-1};
        nav.getPath(m_manager, Dropped_(Point_(60, 9.9999), 0), Dropped_(Point_(60, 10.0011), 0), len, new ArrayList<>());
        // Each end walk is 0.5 * 6378137 * rad(0.0001) ≈ 5.57 m, so the two make about 11.13 and
        // the total is about 61.13.
        assertEquals(50 + 6378137 * Math.toRadians(0.0001), len[0], 0.01);
    }

    @Test
    public void routesOutdoorAndAcrossTheEntrance() throws Exception
    {
        // Port 0 lets the system pick a free port, and the property points directions requests at
        // the stub.
        HttpServer server = DirectionsServer.start(0);
        System.setProperty("indoormap.directionsUrl", "http://127.0.0.1:" + server.getAddress().getPort());
        try
        {
            // Only locations tied to a feature count as inside, so dropped points are outdoors.
            m_manager.m_delegate = new ExampleActivity.VenueDelegate()
            {
                @Override
                public boolean isPointInsideVenue(Manager.Location location, boolean isDest, boolean presumablyInside)
                {
                    return location.m_featureIndex >= 0;
                }
            };
            Manager.Location street = Dropped_(Point_(1.2991, 103.85018), 0);
            Manager.Location park = Dropped_(Point_(1.2991, 103.8511), 0);
            Manager.Location cafe = At_(m_manager, "Cafe", 0);
            // Without an API key, neither a fully outdoor route nor one leaving the venue is
            // found.
            assertNull(Route_(m_manager, street, park));
            assertNull(Route_(m_manager, cafe, park));

            m_manager.setGoogleApiKey("key");
            Manager.RouteResult[] out = Route_(m_manager, street, park);
            assertEquals(1, out.length);
            assertFalse(out[0].m_isIndoor);
            assertEquals(102, out[0].m_length, 1);
            // Outdoors, duration is 0.9 s per metre, the same 4 km/h: about 102 m gives about 92
            // s.
            assertEquals(Math.round(out[0].m_length * 0.9), out[0].m_duration, 1);
            assertEquals("Walk to the destination", out[0].m_steps.get(0).m_instructions);

            // Leaving the venue gives an indoor leg then an outdoor one, joined at the same x;
            // arriving reverses the order.
            Manager.RouteResult[] leaving = Route_(m_manager, cafe, park);
            assertTrue(leaving[0].m_isIndoor);
            assertFalse(leaving[1].m_isIndoor);
            Coordinate3D exit = leaving[0].m_lines.get(leaving[0].m_lines.size() - 1);
            assertEquals(leaving[1].m_lines.get(0).m_coordinate.x, exit.m_coordinate.x, 1e-9);
            Manager.RouteResult[] arriving = Route_(m_manager, park, cafe);
            assertFalse(arriving[0].m_isIndoor);
            assertTrue(arriving[1].m_isIndoor);
        } finally
        {
            server.stop(0);
        }
    }

    @Test
    public void outdoorFailuresGiveNoPath() throws Exception
    {
        HttpServer server = DirectionsServer.start(0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        Manager.Location a = Dropped_(Point_(1.2991, 103.85018), 0);
        Manager.Location placed = new Manager.Location(null, -1, a.m_coord3D, "unknown-place", null);
        int[] dl = {-1, -1};
        List<Manager.IndoorMapStep> steps = new ArrayList<>();
        try
        {
            System.setProperty("indoormap.directionsUrl", base);
            // An empty key gives no path.
            assertNull(new GoogleNavigation("").getPath(a, a, dl, steps));
            // With unknown-place as the origin's place id, no path comes back either.
            assertNull(new GoogleNavigation("key").getPath(placed, a, dl, steps));
        } finally
        {
            server.stop(0);
        }
        // After the stub has stopped, the request finds no server, and the output array and steps
        // list are left as they were.
        assertNull(new GoogleNavigation("key").getPath(a, a, dl, steps));
        assertArrayEquals(new int[] {-1, -1}, dl);
        assertTrue(steps.isEmpty());
    }

    @Test
    public void locationTravelsInParcel()
    {
        Manager.Location loc = new Manager.Location(null, -1, new Coordinate3D(s_cafeCenter, 1), "place", "Here");
        // Set after construction, so the parcel carries this value rather than the constructor's
        // -1.
        loc.m_featureIndex = 4;
        Parcel parcel = Parcel.obtain();
        loc.writeToParcel(parcel, 0);
        // Rewinding to the start lets CREATOR read what was just written.
        parcel.setDataPosition(0);
        Manager.Location back = Manager.Location.CREATOR.createFromParcel(parcel);
        // Place id, place name, feature index, level and both coordinates all survive the trip.
        assertEquals(Arrays.asList("place", "Here", 4, 1, s_cafeCenter.x, s_cafeCenter.y),
                Arrays.asList(back.m_placeId, back.m_placeName, back.m_featureIndex, back.m_coord3D.m_ordinal,
                        back.m_coord3D.m_coordinate.x, back.m_coord3D.m_coordinate.y));
    }
}
