/*
 * Loads an indoor venue from a folder of GeoJSON layer files into tables of features indexed by
 * level ordinal, then draws one level at a time onto an IMap and keeps its polygons, polylines and
 * icon/label markers in step with the camera and zoom. initializeAsync must finish first: on a
 * background AsyncTask it fills m_featureObjects, m_featureIdsForOrdinals, m_featureNames and the
 * route-point links that showOrdinal, featuresAt, search and the routing code all read. Switching
 * level removes everything drawn for the old level, re-renders features through the Delegate's
 * style callbacks, then redraws user marks and routes kept by id in m_marks and m_routes. Routing
 * joins the indoor Navigation graph with the outdoor m_googleNavigation, splitting at the venue
 * POI when exactly one end is inside the venue. The m_hasTask flag allows only one route
 * calculation at a time.
 */
package com.torreza.pc_indoormapoverlaylib;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the loaded venue data and the render state for one map; nearly every public method reads
 * the tables built by initialize, so they assume initialization has completed.
 */
public class Manager
{
    /**
     * Sentinel level meaning nothing is shown; m_ordinal starts at this value so the first
     * showOrdinal with a real level always renders, and passing this value to showOrdinal clears
     * the overlays without drawing new ones.
     */
    public static final int kPC_IndoorMapInvalidLevel = -100000;

    /**
     * Z-index for selection outlines drawn by renderSelection; feature polygons take their z-index
     * from FeatureOptions instead, and mark pins use priority 1001.
     */
    private static final int s_selectionZIndex = 1000;
    /**
     * Marker type tags passed to addMarker and read back from each marker's annotation object:
     * None for mark pins, Icon and Label for feature markers; getMarker and setZoomLevels filter
     * on them.
     */
    static final int s_thisIsNone = 0;
    static final int s_thisIsIcon = 1;
    static final int s_thisIsLabel = 2;

    /**
     * One parsed GeoJSON feature placed on one level. Venue-wide features are parsed again for
     * every level, so each copy gets its own index, ordinal and geometry.
     */
    private static class MyFeatureObject
    {
        MyFeatureObject(int index, int ordinal, String mapLayer, JSONObject props, boolean selectable, MyGeometry geometry, int zIndex)
        {	m_index = index; m_ordinal = ordinal; m_mapLayer = mapLayer; m_theProps = props; m_selectable = selectable; m_geometry = geometry; m_zIndex = zIndex;
        }
        /**
         * Position of this object in m_featureObjects; proceedFeatures assigns it as the list size
         * just before appending, so the two always agree.
         */
        final int m_index;
        final int m_ordinal;
        String m_mapLayer;
        JSONObject m_theProps;
        boolean m_selectable;
        int m_zIndex;

        /**
         * Route point ids taken from the feature's RoutePoints property, or the merged set of its
         * SUITE group; null when there are none. Set once, by MakeLink_.
         */
        Set<Integer> m_routePointsSet;
        MyGeometry m_geometry;
    };

    private IMap m_map;

    /**
     * Stores the set on the feature and adds the feature to the reverse index under each id, so
     * instructionForOrdinalAndWaypoint can list every feature at a waypoint. Example: set {3, 7}
     * appends obj to the lists for 3 and 7. A null set is stored but indexes nothing.
     */
    private static void MakeLink_(MyFeatureObject obj, Set<Integer> set, Map<Integer, List<MyFeatureObject>> featuresAtRoutePoints)
    {
        // This Java assert only runs with assertions enabled; each feature must be linked once,
        // which proceedFeatures keeps by linking non-suite features directly and suite features
        // only through MySuiteObj.apply.
        assert null == obj.m_routePointsSet; // don't support multiple NavPoints per MyFeatureObj for now
        obj.m_routePointsSet = set;
        if (null != set)
            for (Integer pi : set)
            {
                List<MyFeatureObject> arr = featuresAtRoutePoints.get(pi);
                if (null != arr)
                {
                    arr.add(obj);
                }
                else
                {
                    // Wrapped in an ArrayList because Arrays.asList gives a fixed-size list and
                    // the add on the next hit for this id would throw.
                    arr = new ArrayList<>(Arrays.asList(obj));
                    featuresAtRoutePoints.put(pi, arr);
                }
            }
    }

    /**
     * Collects every feature sharing one SUITE value so all of them end up sharing the union of
     * their route points. Example: two features of one suite with points {1} and {2} both receive
     * the single set {1, 2} when apply runs.
     */
    private static class MySuiteObj
    {
        ArrayList<MyFeatureObject> m_features;
        Set<Integer> m_set;
        MySuiteObj(Set<Integer> set, MyFeatureObject fobj)
        {
            m_features = new ArrayList<>();
            m_set = set;
            m_features.add(fobj);
        }
        /**
         * When the group has no set yet, a copy of rhs becomes its set so rhs itself is not
         * changed by later merges; the addAll that follows then adds nothing new.
         */
        void insert(Set<Integer> rhs)
        {
            if (null == m_set)
                m_set = new HashSet<>(rhs);

            m_set.addAll(rhs);
        }
        /**
         * Runs once, after every level has been processed, so the set already holds points from
         * all levels; all members receive the same set instance, and a null set links nothing.
         */
        void apply(Map<Integer, List<MyFeatureObject>> featuresAtRoutePoints)
        {
            for (MyFeatureObject fo : m_features)
            {
                MakeLink_(fo, m_set, featuresAtRoutePoints);
            }
        }
    };
    /**
     * Key under which the user's position pin is stored in m_marks, next to the ids callers give
     * their own marks.
     */
    private static final String s_userLocationId = "__pc_user_location_";
    /**
     * Name placed in level-change instructions when no delegate is set to supply one.
     */
    private static final String s_defaultElevatorName = "UNKNOWN";
    /**
     * Pseudo feature index for the point where the indoor leg of a route leaves the building;
     * getTitleForFeatureIndex gives it a fixed title, and being negative it makes Location keep
     * the given coordinate instead of looking up a feature.
     */
    private static final int s_goOutdoorMarker = -22;

    /**
     * Bounds are the union of the bounds of every line string.
     */
    private static class MyMultiLineString
    {
        public ArrayList<Utils.MyLineString> m_lineStrings;

        void buildBounds(Mathe.MapRect rect)
        {
            for (Utils.MyLineString lineString : m_lineStrings)
            {
                lineString.buildBounds(rect);
            }
        }

    };

    /**
     * Polygon stored as rings read from GeoJSON; contains treats ring 0 as the outer boundary and
     * every later ring as a hole.
     */
    private static class MyPolygon
    {
        public MyPolygon(JSONArray arr)
        {
            m_rings = Utils.ReadLineStrings(arr);
        }

        /**
         * Each ring's own bounds are built first because rendering passes the rings on, but only
         * the outer ring's bounds are unioned into rect; with no rings rect is left unchanged.
         */
        void buildBounds(Mathe.MapRect rect)
        {
            if (m_rings.isEmpty())
                return;

            for (Utils.MyLineString ls : m_rings)
            {
                ls.buildBounds();
            }

            Utils.MyLineString ls = m_rings.get(0);
            rect.union(ls.m_bounds);
        }

        /**
         * A point is inside when the outer ring contains it and no hole does. Example: a point
         * inside ring 0 and also inside ring 1 returns false; a polygon with no rings contains
         * nothing.
         */
        public boolean contains(Mathe.MapPoint p)
        {
            int n = m_rings.size();
            if (0 == n)
                return false;

            if (!m_rings.get(0).contains(p))
                return false;

            for (int i = 1; i < n; ++i)
            {
                if (m_rings.get(i).contains(p))
                    return false;
            }

            return true;
        }

        public ArrayList<Utils.MyLineString> m_rings;
    };

    /**
     * Bounds are the union of the outer-ring bounds of every polygon.
     */
    private static class MyMultiPolygon
    {
        void buildBounds(Mathe.MapRect rect)
        {
            for (MyPolygon polygon : m_polygons)
            {
                polygon.buildBounds(rect);
            }
        }

        public ArrayList<MyPolygon> m_polygons;
    };

    /**
     * Base of the parsed geometry kinds. buildBounds must run before bounds() returns anything but
     * null; proceedFeatures and initialize call it right after building each geometry. The bounds
     * center anchors icons, labels and feature coordinates.
     */
    private static abstract class MyGeometry
    {
        private Mathe.MapRect m_bounds;

        /**
         * render draws the geometry on the current level with delegate styles; renderSelection
         * returns outline polygons, or null when the kind cannot be selected; contains drives hit
         * testing in featuresAt and the venue inside/outside test.
         */
        abstract void render(String mapLayer, JSONObject props, Manager man, int featureIndex, int zIndex);
        abstract void buildBoundsImpl(Mathe.MapRect rect);
        abstract IPolygon[] renderSelection(Manager man, int color, float lineWidth);
        abstract boolean contains(Mathe.MapPoint point);

        /**
         * Creates a new rectangle on each call, so calling it again recomputes the bounds from
         * scratch rather than growing the old ones.
         */
        final void buildBounds()
        {
            m_bounds = new Mathe.MapRect();
            buildBoundsImpl(m_bounds);
        }

        final Mathe.MapRect bounds()
        {
            return m_bounds;
        }
    };

    /**
     * Point features draw nothing here and never match in contains, so featuresAt cannot hit them;
     * they appear only through icon and label markers, whose anchor (the bounds center) is the
     * point itself.
     */
    private static class MyGeometryPoint extends MyGeometry
    {
        MyGeometryPoint(JSONArray coords)
        {
            // m_point is created by its field initializer before this body runs, so ReadCoord can
            // write into it.
            Utils.ReadCoord(coords, m_point);
        }

        void render(String mapLayer, JSONObject props, Manager man, int featureIndex, int zIndex)
        {

        }

        void buildBoundsImpl(Mathe.MapRect rect)
        {
            rect.include(m_point);
        }

        IPolygon[] renderSelection(Manager man, int color, float lineWidth)
        {
            return null;
        }

        boolean contains(Mathe.MapPoint p)
        {
            return false;
        }

        Mathe.MapPoint m_point = new Mathe.MapPoint(0);
    };

    private static class MyGeometryLineString extends MyGeometry
    {
        /**
         * Lines are drawn only when a delegate returns options for them, unlike polygons, which
         * get a default black outline; the feature's zIndex replaces whatever the delegate set,
         * and the polyline is kept in m_polylines so showOrdinal removes it and visibility updates
         * reach it.
         */
        @Override
        void render(String mapLayer, JSONObject props, Manager man, int featureIndex, int zIndex)
        {
            if (null == man.m_delegate)
                return;
            IndoorPolylineOptions polylineOptions = man.m_delegate.getPolylineOptions(mapLayer, props);
            if (null == polylineOptions)
                return;

            polylineOptions.zIndex(zIndex);

            IPolyline polyline = man.m_map.addPolyline(polylineOptions, m_lineString.m_points, m_lineString.m_bounds, 0);
            man.m_polylines.add(polyline);
        }

        @Override
        void buildBoundsImpl(Mathe.MapRect rect)
        {
            m_lineString.buildBounds(rect);
        }

        @Override
        IPolygon[] renderSelection(Manager man, int color, float lineWidth)
        {
            return null;
        }

        @Override
        boolean contains(Mathe.MapPoint p)
        {
            return false;
        }

        Utils.MyLineString m_lineString;
    }

    /**
     * Draws one polyline per part, each with the feature's zIndex.
     */
    private static class MyGeometryMultiLineString extends MyGeometry
    {
        @Override
        void render(String mapLayer, JSONObject props, Manager man, int featureIndex, int zIndex)
        {
            if (null == man.m_delegate)
                return;
            IndoorPolylineOptions polylineOptionsSample = man.m_delegate.getPolylineOptions(mapLayer, props);
            if (null == polylineOptionsSample)
                return;

            // Only color and width are copied from the delegate's options; the sample object
            // itself is never added to the map.
            for (Utils.MyLineString lineString : m_multiLineString.m_lineStrings)
            {
                IndoorPolylineOptions polylineOptions = new IndoorPolylineOptions();
                polylineOptions.color(polylineOptionsSample.m_color);
                polylineOptions.width(polylineOptionsSample.m_width);
                polylineOptions.zIndex(zIndex);
                IPolyline polyline = man.m_map.addPolyline(polylineOptions, lineString.m_points, lineString.m_bounds, 0);
                man.m_polylines.add(polyline);
            }
        }

        @Override
        void buildBoundsImpl(Mathe.MapRect rect)
        {
            m_multiLineString.buildBounds(rect);
        }

        @Override
        IPolygon[] renderSelection(Manager man, int color, float lineWidth)
        {
            return null;
        }

        @Override
        boolean contains(Mathe.MapPoint p)
        {
            return false;
        }

        MyMultiLineString m_multiLineString;
    }

    /**
     * Drawing goes through Manager.renderPolygon so the result is recorded in m_polygons against
     * this feature's index.
     */
    private static class MyGeometryPolygon extends MyGeometry
    {
        @Override
        void render(String mapLayer, JSONObject props, Manager man, int featureIndex, int zIndex)
        {
            man.renderPolygon(m_polygon, mapLayer, props, featureIndex, zIndex);
        }

        /**
         * Selection is an outline only (fill 0) at s_selectionZIndex, over the feature's own
         * polygons; the caller, MarkObject, keeps the array and removes it in dropSelection.
         */
        @Override
        IPolygon[] renderSelection(Manager man, int color, float lineWidth)
        {
                IndoorPolygonOptions po = new IndoorPolygonOptions();
                po.strokeColor(color).fillColor(0).strokeWidth(lineWidth).zIndex(s_selectionZIndex);
                IPolygon poly = man.m_map.addPolygon(po, m_polygon.m_rings);
                return new IPolygon[] {poly};
        }

        @Override
        void buildBoundsImpl(Mathe.MapRect rect)
        {
            m_polygon.buildBounds(rect);
        }

        @Override
        boolean contains(Mathe.MapPoint p)
        {
            return m_polygon.contains(p);
        }

        MyPolygon m_polygon;
    }

    /**
     * Each part becomes a separate map polygon, and all of them map to the same featureIndex in
     * m_polygons.
     */
    private static class MyGeometryMultiPolygon extends MyGeometry
    {
        @Override
        void render(String mapLayer, JSONObject props, Manager man, int featureIndex, int zIndex)
        {
            for (MyPolygon polygon : m_multiPolygon.m_polygons)
            {
                man.renderPolygon(polygon, mapLayer, props, featureIndex, zIndex);
            }
        }

        @Override
        void buildBoundsImpl(Mathe.MapRect rect)
        {
            m_multiPolygon.buildBounds(rect);
        }

        /**
         * One outline per part, so the array length equals the part count; an empty multipolygon
         * yields an empty array, not null.
         */
        @Override
        IPolygon[] renderSelection(Manager man, int color, float lineWidth)
        {
            List<MyPolygon> polygons = m_multiPolygon.m_polygons;

            int n = polygons.size();
            IPolygon[] ret = new IPolygon[n];

            for (int i = 0; i < n; ++i)
            {
                IndoorPolygonOptions po = new IndoorPolygonOptions();
                po.strokeColor(color).fillColor(0).strokeWidth(lineWidth).zIndex(s_selectionZIndex);
                MyPolygon pg = polygons.get(i);
                IPolygon poly = man.m_map.addPolygon(po, pg.m_rings);
                ret[i] = poly;
            }

            return ret;
        }

        /**
         * True when any part contains the point; holes are handled inside each part, and an empty
         * part list contains nothing.
         */
        @Override
        boolean contains(Mathe.MapPoint p)
        {
            for (MyPolygon pl : m_multiPolygon.m_polygons)
            {
                if (pl.contains(p))
                    return true;
            }

            return false;
        }

        MyMultiPolygon m_multiPolygon;
    }

    /**
     * Bitmap plus the offsets and callout anchor handed to addMarker; createOverlays sets calloutX
     * to half the bitmap width, centering the callout horizontally.
     */
    public static final class PinInfo
    {
        public PinInfo(Bitmap bitmap, float xOffset, float yOffset, float calloutX, float calloutY)
        {
            m_bitmap = bitmap;
            m_xOffset = xOffset;
            m_yOffset = yOffset;
            m_calloutX = calloutX;
            m_calloutY = calloutY;
        }

        Bitmap m_bitmap;
        float m_xOffset;
        float m_yOffset;
        float m_calloutX;
        float m_calloutY;
    };

    /**
     * One instruction of a computed route, with the polyline it covers and the level that polyline
     * lies on.
     */
    public static final class IndoorMapStep
    {
        IndoorMapStep(String instructions, List<Mathe.MapPoint> polyline, int ordinal)
        {
            m_instructions = instructions;
            m_polyline = polyline;
            m_ordinal = ordinal;
        }
        public final String m_instructions;
        public final List<Mathe.MapPoint> m_polyline;
        public final int m_ordinal;
    };

    /**
     * One leg of a route. Indoor legs get their duration from their length through
     * GetPedestrianTime_; outdoor legs carry the duration and length reported by
     * m_googleNavigation.
     */
    public static class RouteResult
    {
        public RouteResult(List<Coordinate3D> lines, int duration, int length, List<IndoorMapStep> steps, boolean isIndoor)
        {
            m_lines = lines;
            m_duration = duration;
            m_length = length;
            m_steps = steps;
            m_isIndoor = isIndoor;
        }

        public List<Coordinate3D> m_lines;
        public int m_duration;
        public int m_length;
        public List<IndoorMapStep> m_steps;
        public boolean m_isIndoor;
    }

    /**
     * Raw GeoJSON feature paired with the base name of the file it came from, held until
     * proceedFeatures parses it; the layer name is what the Delegate's style callbacks and the
     * title field map are keyed by.
     */
    private static class LayerFeature_
    {
        JSONObject m_dict;
        String m_layerName;
        LayerFeature_(JSONObject dict, String layerName)
        {   m_dict = dict; m_layerName = layerName;
        }

    };

    /**
     * Callbacks for styling and events. A null from getFeatureOptions means not selectable with
     * zIndex 0; null polygon or polyline options skip drawing that geometry; null icon options
     * draw no icon; null text options fall back to a default label style.
     */
    public interface Delegate
    {
        void onLevelLoaded(int ordinal);
        FeatureOptions getFeatureOptions(String mapLayer, JSONObject props);
        IndoorPolylineOptions getPolylineOptions(String mapLayer, JSONObject props);
        IndoorPolygonOptions getPolygonOptions(String mapLayer, JSONObject props);
        TextOptions getTextOptions(String mapLayer, JSONObject props);
        IconOptions getIconOptions(String mapLayer, JSONObject props);
        void onLongPress(Location coordinate);
        void onShortClick(Mathe.MapPoint coordinate);
        boolean isPointInsideVenue(Location location, boolean isDest, boolean presumablyInside);
        /**
         * Receives the feature or features at a level-change point and returns the name used in
         * "Take … to level …".
         */
        String elevatorNameForFeatures(List<FeatureParams> info);
        PinInfo getPinInfo(int color);
    };

    /**
     * For each feature marker, zoomLevels holds the current minimum and maximum zoom on entry;
     * whatever the callback leaves in it is written back.
     */
    public interface SetZoomLevelsCallback
    {
        void onMarker(String mapLayer, JSONObject props, boolean isIcon, float[] zoomLevels);
    };

    public interface SearchCallback
    {
        void onSearchDone(List<FeatureDesc> features);
    };

    public interface InitializationCallback
    {
        void onIndoorMapManagerInitialized();
    };

    /**
     * Called for each feature of one level in the order m_featureIdsForOrdinals keeps, highest
     * zIndex first.
     */
    public interface EnumerateFeaturesCallback
    {
        boolean onEnumeratingFeature(int featureIndex, String mapLayer, JSONObject props); // Return true to stop
    };

    /**
     * Level currently drawn; kPC_IndoorMapInvalidLevel until the first showOrdinal.
     */
    private int m_ordinal = kPC_IndoorMapInvalidLevel;

    // Rendered stuff
    private Map<IPolygon, Integer> m_polygons;
    /**
     * Polylines drawn for the current level's features; created by showOrdinal and cleared on
     * every level change. Route polylines are held by RouteObject instead.
     */
    private ArrayList<IPolyline> m_polylines;
    /**
     * Feature icons, labels and mark pins on the current level; MarkObject.dropPin removes its pin
     * from here, and updateAnnotationsVisibility relies on this list being sorted.
     */
    private List<IMarker> m_markers;

    /**
     * Cleared when the map reports changed markers, so the next visibility pass re-sorts before
     * testing overlaps.
     */
    private boolean m_sortedMarkers = true;

    // Feature names => Indices in m_featureObjects
    private Map<String, List<Integer>> m_featureNames = new HashMap<>();

    /**
     * Orders feature indices by zIndex, highest first, by looking each index up in
     * m_featureObjects. Example: features with z 5 and 2 compare as 2 − 5 = −3, so the z 5 feature
     * comes first.
     */
    private class MyComparator implements Comparator<Integer>
    {
        @Override
        public int compare(Integer i1, Integer i2)
        {
            MyFeatureObject o1 = m_featureObjects.get(i1);
            MyFeatureObject o2 = m_featureObjects.get(i2);
            return o2.m_zIndex - o1.m_zIndex; // descending
        }
    }

    public final int getOrdinal()
    {
        return m_ordinal;
    }

    /**
     * Sorts only when the flag was cleared, so repeated visibility passes over an unchanged list
     * skip the sort.
     */
    private void ensureMarkersSorted()
    {
        if (!m_sortedMarkers)
        {   Collections.sort(m_markers, IMarker.IMarkerComparator); // will change the order so that we can test intersection knowing they're sorted
            m_sortedMarkers = true;
        }
    }

    /**
     * Linear scan returning the first icon or label marker of the feature; mark pins are tagged
     * None and never match, and null means no such marker on the current level.
     */
    public IMarker getMarker(int featureIndex, boolean forIcons)
    {
        int desiredType = forIcons ? s_thisIsIcon : s_thisIsLabel;
        for (IMarker m : m_markers)
        {
            IMarker.MyAnnotationObj obj = m.getAnnotationObject();
            if (obj.m_location.m_featureIndex == featureIndex && obj.m_type == desiredType)
                return m;
        }
        return null;
    }

    /**
     * Reads the property whose name is the index-th title field for the layer. Returns null when
     * the layer has no title fields or fewer than index + 1; example: a one-entry list asked for
     * index 1 gives null.
     */
    private static String GetTitle_(JSONObject props, String[] tt, int index)
    {
        if (null == tt || index >= tt.length)
            return null;

        return Utils.OptString(props, tt[index]);
    }

    /**
     * Fills titles[0] and titles[1], so the array needs at least two slots. The leave-the-building
     * index and any index outside m_featureObjects, such as −1 for a dropped pin, get fixed titles
     * instead of properties.
     */
    private void getTitleForFeatureIndex(int featureIndex, String[] titles)
    {
        if (featureIndex == s_goOutdoorMarker)
        {
            titles[0] = "leave the building";
            titles[1] = null;
            return;
        }

        if (featureIndex >= m_featureObjects.size() || featureIndex < 0)
        {
            titles[0] = "Dropped pin";
            titles[1] = null;
            return;
        }

        MyFeatureObject fobj = m_featureObjects.get(featureIndex);
        // A layer missing from the title field map gives null for both titles.
        String[] tt = m_titleFieldsForMapLayer.get(fobj.m_mapLayer);

        // two strings
        JSONObject props = fobj.m_theProps;
        titles[0] = GetTitle_(props, tt, 0);
        titles[1] = GetTitle_(props, tt, 1);
    }

    // featureIndex == -1 : pin marker
    public void getTitleForLocation(Location location, String[] titles)
    {
        // A place name set on a user mark takes priority over any feature title.
        if (null != location.m_placeName)
        {
            titles[0] = location.m_placeName;
            titles[1] = null;
            return;
        }
        getTitleForFeatureIndex(location.m_featureIndex, titles);
    }

    // output may be null
    public int featuresAt(Mathe.MapPoint coordinate, int ordinal, boolean onlySelectable, List<Integer> output)
    {
        // Walks the level's features in descending zIndex order; with null output it returns the
        // topmost hit at once, otherwise it collects every hit and returns −1. An unknown level
        // returns −1, and point and line features never hit.
        List<Integer> level = m_featureIdsForOrdinals.get(ordinal);
        if (null == level)
            return -1;
        for (Integer featureIndex : level)
        {
            MyFeatureObject fobj = m_featureObjects.get(featureIndex);

            // Skips a feature only when selectable features are requested and this one is not
            // selectable.
            if (!(onlySelectable && !fobj.m_selectable))
            {
                if (fobj.m_geometry.contains(coordinate))
                {
                    if (null != output)
                    {
                        output.add(featureIndex);
                    }
                    else
                    {
                        return featureIndex;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Topmost selectable feature under the point on the given level, or −1.
     */
    public int featureAt(Mathe.MapPoint coordinate, int ordinal)
    {
        return featuresAt(coordinate, ordinal, true, null);
    }

    /**
     * getReadyToCalcRect is called before any visibility update, the same order setZoomLevels
     * keeps before updateAnnotationsVisibility.
     */
    private void updateAllVisibility()
    {
        m_map.getReadyToCalcRect();
        updatePolygonsVisibility();
        updatePolylinesVisibility();
        updateAnnotationsVisibility();
    }

    /**
     * Registers the manager's handlers on the map. The handlers read manager fields when the event
     * fires, so changes to the delegate or level made later take effect without re-registering.
     */
    public Manager(IMap map)
    {
        m_map = map;
        m_map.setOnChangedUserTrackingModeListener(new IMap.OnChangedUserTrackingModeListener()
        {
            @Override
            public void onChangedUserTrackingMode(int userTrackingMode)
            {
                // Turning tracking on while a user location is known jumps to the user's level;
                // fromUserCall is false because the user-call path sets tracking mode to 0,
                // undoing the mode just chosen.
                if (null != m_userLocation)
                {
                    if (userTrackingMode != 0)
                    {
                        showOrdinal(m_userLocation.m_coord3D.m_ordinal, false);
                    }
                }
                if (null != m_userOnChangedUserTrackingModeListener)
                {
                    m_userOnChangedUserTrackingModeListener.onChangedUserTrackingMode(userTrackingMode);
                }
            }
        });

        m_map.setOnMarkersUpdatedListener(new IMap.OnMarkersUpdatedListener()
        {
           @Override
           public void onMarkersUpdated()
           {
               // The marker set changed, so the sorted order must be rebuilt before the next
               // overlap test.
               m_sortedMarkers = false;
           }
        });
        m_map.setOnCameraIdleListener(new IMap.OnCameraIdleListener()
        {
            @Override
            public void onCameraIdle()
            {
                updateAllVisibility();
            }
        });
        m_map.setOnLongPressListener(new IMap.OnLongPressListener()
        {
            @Override
            public void onLongPress(Mathe.MapPoint coordinate)
            {
                // Copied to a local so the null check and the call use the same delegate object.
                Delegate delegate = m_delegate;
                if (null != delegate)
                {
                    int featureIndex = featureAt(coordinate, m_ordinal);
                    // With a feature hit, Location takes that feature's bounds center as its
                    // coordinate; with −1 it keeps the pressed point on the current level.
                    Location location = new Location(Manager.this, featureIndex, new Coordinate3D(coordinate, m_ordinal), null, null);
                    delegate.onLongPress(location);
                }
            }
        });
        m_map.setOnShortClickListener(new IMap.OnShortClickListener()
        {
            @Override
            public void onShortClick(Mathe.MapPoint coordinate)
            {
                Delegate delegate = m_delegate;
                if (null != delegate)
                    delegate.onShortClick(coordinate);
            }
        });
    }

    /**
     * Optional listener that gets each tracking mode change after the manager's own handling.
     */
    private IMap.OnChangedUserTrackingModeListener m_userOnChangedUserTrackingModeListener;

    /**
     * Venue outline from the Venue layer; used for inside/outside tests in routing and for
     * getMapBounds, which needs it to have been set.
     */
    private MyGeometry m_venueGeometry;
    /**
     * Venue place from the Venue layer's POI_Google data; outdoor legs start or end here when
     * exactly one route end is inside. Built with featureIndex −1, so its coordinate is taken as
     * given.
     */
    private Location m_venuePOI;

    public final Mathe.MapRect getMapBounds()
    {
        return m_venueGeometry.bounds();
    }

    /**
     * Logs the milliseconds since construction or the previous step, then restarts timing.
     * Example: 2,500,000 ns elapsed logs 2.
     */
    private static class Measure_
    {
        long m_time;

        Measure_()
        {
            m_time = System.nanoTime();
        }

        void step(String msg)
        {
            long tm = System.nanoTime();
            long delta = (tm - m_time) / 1000000;
            Utils.Log(msg + delta);
            m_time = tm;
        }
    }

    /**
     * Splits at the last dot. Example: "a.b.geojson" gives {"a.b", "geojson"}; a name without a
     * dot gives {name, ""}.
     */
    private static String[] SplitFilename_(String filename) // name, extension
    {
        String[] arr = new String[2];
        int index = filename.lastIndexOf('.');
        if (index < 0)
        {
            arr[0] = filename;
            arr[1] = "";
        }
        else
        {
            arr[0] = filename.substring(0, index);
            arr[1] = filename.substring(index + 1);
        }
        return arr;
    }

    /**
     * Reads the bytes reported by available() in one read, closes the stream and parses them as
     * UTF-8 JSON; a null stream, read error or parse error is logged and yields null.
     */
    private static JSONObject LoadDictionary_(InputStream inputStream)
    {
        JSONObject obj = null;
        if (null != inputStream)
        {
            try
            {
                int sizeOfJSONFile = inputStream.available();
                byte[] bytes = new byte[sizeOfJSONFile];
                inputStream.read(bytes);
                inputStream.close();

                final String jsonString = new String(bytes, "UTF-8");

                obj = new JSONObject(jsonString);
            } catch (JSONException ex)
            {
                Utils.Log("Load dictionary JSON: " + ex.toString());
            } catch (IOException ex)
            {
                Utils.Log("Load dictionary: " + ex.toString());
            }
        }
        return obj;
    }

    /**
     * Same read-and-parse steps as LoadDictionary_, for a top-level JSON array; failures are
     * logged and give null.
     */
    private static JSONArray LoadArray_(InputStream inputStream)
    {
        JSONArray ar = null;
        if (null != inputStream)
        {
            try
            {
                int sizeOfJSONFile = inputStream.available();
                byte[] bytes = new byte[sizeOfJSONFile];
                inputStream.read(bytes);
                inputStream.close();

                final String jsonString = new String(bytes, "UTF-8");

                ar = new JSONArray(jsonString);
            } catch (JSONException ex)
            {
                Utils.Log("Load dictionary JSON: " + ex.toString());
            } catch (IOException ex)
            {
                Utils.Log("Load dictionary: " + ex.toString());
            }
        }
        return ar;
    }

    private static JSONObject LoadDictionary_(AbstractFile file)
    {
        return LoadDictionary_(file.getInputStream());
    }

    private static JSONArray LoadArray_(AbstractFile file)
    {
        return LoadArray_(file.getInputStream());
    }

    /**
     * Returns the "features" array of a GeoJSON file, or null when the file cannot be parsed or
     * has no such array.
     */
    static JSONArray LoadLayer_(AbstractFile file)
    {
        JSONObject dict = LoadDictionary_(file);
        if (dict == null)
            return null;
        return dict.optJSONArray("features");
    }

    /**
     * The coordinate is the center of the feature's bounding box, not a true centroid; for a point
     * feature it is the point itself. The index must be within m_featureObjects.
     */
    public void getFeatureCoordinate3D(int featureIndex, Coordinate3D ret)
    {
        MyFeatureObject fObj = m_featureObjects.get(featureIndex);
        Mathe.MapPoint coord = new Mathe.MapPoint(0);
        fObj.m_geometry.m_bounds.getCenter(coord);
        int ordinal = fObj.m_ordinal;

        ret.set(coord, ordinal);
    }

    /**
     * Loaded levels in ascending order, or null before initialization.
     */
    public List<Integer> getLevelOrdinals()
    {
        if (m_featureIdsForOrdinals == null)
            return null;
        int n = m_featureIdsForOrdinals.size();
        ArrayList<Integer> keysList = new ArrayList<>(n);
        for (int i = 0; i < n; ++i)
        {
            int key = m_featureIdsForOrdinals.keyAt(i);
            keysList.add(key);
        }
        Collections.sort(keysList);

        return keysList;
    }

    /**
     * Without a delegate, polygons use a default black 2-wide outline with no fill; with one, a
     * null result leaves the feature undrawn. The feature's zIndex always overrides the options,
     * and the map polygon is recorded in m_polygons so showOrdinal can remove it.
     */
    private void renderPolygon(MyPolygon polygon, String mapLayer, JSONObject props, int featureIndex, int zIndex)
    {
        IndoorPolygonOptions polygonOptions;

        if (null != m_delegate)
        {
            polygonOptions = m_delegate.getPolygonOptions(mapLayer, props);
            if (null == polygonOptions)
                return;
        }
        else
        {
            polygonOptions = new IndoorPolygonOptions().zIndex(0).fillColor(0).strokeColor(Color.BLACK).strokeWidth(2);
        }

        polygonOptions.zIndex(zIndex);

        ArrayList<Utils.MyLineString> rings = polygon.m_rings;
        int n = rings.size();
        // Unlike the Java assert in MakeLink_, junit Assert checks always run and throw when they
        // fail.
        Assert.assertTrue(n > 0);

        IPolygon poly = m_map.addPolygon(polygonOptions, rings);

        m_polygons.put(poly, featureIndex);
    }

    /**
     * Returns null for an index past the end or for geometry kinds without a selection outline, in
     * which case MarkObject shows a pin instead.
     */
    private IPolygon[] selectFeatureIndex(int featureIndex, int color, float lineWidth)
    {
        if (featureIndex >= m_featureObjects.size())
            return null;
        MyFeatureObject obj = m_featureObjects.get(featureIndex);
        Assert.assertTrue(null != obj);
        MyGeometry geo = obj.m_geometry;

        return geo.renderSelection(this, color, lineWidth);
    }

    // key is one of feature names, value is a vector of indices into m_featureObjects
    public final Map<String, List<Integer>> getFeatureNames()
	{	return m_featureNames;
	}

    /**
     * Negative indices, used for pins and pseudo locations, return null rather than reaching the
     * list.
     */
    public final JSONObject propsForFeature(int featureIndex)
    {
        if (featureIndex < 0)
            return null;

        MyFeatureObject fobj = m_featureObjects.get(featureIndex);
        return fobj.m_theProps;
    }

    public final String mapLayerForFeature(int featureIndex)
    {
        MyFeatureObject fobj = m_featureObjects.get(featureIndex);
        if (null == fobj)
            return null;

        return fobj.m_mapLayer;
    }

    // Level ordinal => list of IDs of MyFeatureObj
    private SparseArray<List<Integer>> m_featureIdsForOrdinals;

    /**
     * Adds each array entry as an integer; optInt turns non-numeric entries into 0, and duplicates
     * collapse in the set.
     */
    private static void Arr2Set_(JSONArray arr, Set<Integer> set)
    {
        int n = arr.length();
        for (int i = 0; i < n; ++i)
            set.add(arr.optInt(i));
    }

    /**
     * Returns the next line, or null at end of input or on a read error.
     */
    private String MyReadLine_(BufferedReader r)
    {
        String ret = null;
        try
        {
            ret = r.readLine();
        } catch (IOException e)
        {
        }
        return ret;
    }

    /**
     * Turns one level's raw features into MyFeatureObjects appended to m_featureObjects. For each
     * one it gets style options, reads route points, parses geometry and bounds, links route
     * points directly or through the SUITE group, indexes the title in m_featureNames, and inserts
     * the index into the level's list kept in descending zIndex order.
     */
    private void proceedFeatures(List<LayerFeature_> features, int ordinal, Map<String, MySuiteObj> routePointsForSuites, Map<String, String[]> titleFieldsForMapLayer,
        Comparator<Integer> descendingComparator)
    {

        for (LayerFeature_ layerFeature : features)
        {
            JSONObject dict = layerFeature.m_dict;

            JSONObject g = dict.optJSONObject("geometry");
            // A feature without geometry is skipped before it takes an index.
            if (null == g)
                continue;

            JSONObject props = dict.optJSONObject("properties");
            String mapLayer = layerFeature.m_layerName;

            // Index the new feature will receive, since it is appended to the end below.
            int n = m_featureObjects.size();

            FeatureOptions featureOptions = null;

            if (null != m_delegate)
            {
                featureOptions = m_delegate.getFeatureOptions(mapLayer, props);
            }

            if (null == featureOptions)
            {
                // Default when no delegate or no options: not selectable and zIndex 0.
                featureOptions = new FeatureOptions(false, 0);
            }

            // RoutePoints property has an array with integers
            JSONArray routePointsObj = props.optJSONArray("RoutePoints");
            String suiteStr = Utils.OptString(props, "SUITE");

            // theSet holds this feature's own route points; setToSet is filled only for features
            // without a SUITE, which are linked at once, while suite members are linked later with
            // the group's merged set.
            Set<Integer> theSet = null;
            Set<Integer> setToSet = null;
            if (null != routePointsObj)
            {
                theSet = new HashSet<>();
                Arr2Set_(routePointsObj, theSet);
                if (suiteStr.isEmpty())
                    setToSet = theSet;
            }

            MyGeometry geometry;
            String type = Utils.OptString(g, "type");
            JSONArray coords = g.optJSONArray("coordinates");
            // Supported GeoJSON geometry types; any other type fails the junit check.
            switch (type)
            {
                case "LineString":
                {
                    MyGeometryLineString geometryLineString = new MyGeometryLineString();
                    geometry = geometryLineString;
                    geometryLineString.m_lineString = Utils.ReadLineString(coords);
                }
                break;
                case "MultiLineString":
                {
                    MyGeometryMultiLineString geometryMultiLineString = new MyGeometryMultiLineString();
                    geometry = geometryMultiLineString;
                    geometryMultiLineString.m_multiLineString = new MyMultiLineString();
                    geometryMultiLineString.m_multiLineString.m_lineStrings = Utils.ReadLineStrings(coords);
                }
                break;
                case "Polygon":
                {
                    MyGeometryPolygon geometryPolygon = new MyGeometryPolygon();
                    geometry = geometryPolygon;
                    geometryPolygon.m_polygon = new MyPolygon(coords);
                }
                break;
                case "MultiPolygon":
                {
                    MyGeometryMultiPolygon geometryMultiPolygon = new MyGeometryMultiPolygon();
                    geometry = geometryMultiPolygon;

                    geometryMultiPolygon.m_multiPolygon = new MyMultiPolygon();
                    // Each MultiPolygon entry is one polygon's array of rings.
                    int nc = coords.length();
                    geometryMultiPolygon.m_multiPolygon.m_polygons = new ArrayList<>(nc);

                    ArrayList<MyPolygon> polygons = geometryMultiPolygon.m_multiPolygon.m_polygons;
                    for (int j = 0; j < nc; ++j)
                    {
                        MyPolygon polygon = new MyPolygon(coords.optJSONArray(j));
                        polygons.add(polygon);
                    }
                }
                break;
                case "Point":
                    geometry = new MyGeometryPoint(coords);
                    break;
                default:
                    Assert.assertTrue(false);
                    geometry = null;
                    break;
            }
            // Bounds are needed right away by the marker anchors in createOverlays and by
            // getFeatureCoordinate3D.
            geometry.buildBounds();
            MyFeatureObject fobj = new MyFeatureObject(n, ordinal, mapLayer, props, featureOptions.m_selectable, geometry, featureOptions.m_zIndex);

            if (null != setToSet)
            {
                MakeLink_(fobj, setToSet, m_featuresAtRoutePoints);
            }

            if (!suiteStr.isEmpty())
            {
                // The first feature with a given SUITE value creates the group with its own set,
                // which may be null; later members are appended and merge their points in.
                MySuiteObj suiteObj = routePointsForSuites.get(suiteStr);
                if (null != suiteObj)
                {
                    suiteObj.m_features.add(fobj);
                    if (null != theSet)
                        suiteObj.insert(theSet);
                }
                else
                {
                    suiteObj = new MySuiteObj(theSet, fobj);
                    routePointsForSuites.put(suiteStr, suiteObj);
                }
            }


            // Only the first title field is indexed for search. One name can collect many indices;
            // for example a venue-wide feature on three levels is listed three times under its
            // name.
            String[] tt = titleFieldsForMapLayer.get(mapLayer);
            String title = GetTitle_(props, tt, 0);

            if (null != title && !title.isEmpty() )
            {
                List<Integer> lst = m_featureNames.get(title);
                if (null != lst)
                {
                    lst.add(n);
                }
                else
                {
                    m_featureNames.put(title, new ArrayList<>(Arrays.asList(n)));
                }
            }


            // Must come before the binary search, because MyComparator looks index n up in
            // m_featureObjects.
            m_featureObjects.add(fobj);

            // m_featureIdsForOrdinals
            List<Integer> arr = m_featureIdsForOrdinals.get(ordinal);
            if (null == arr)
            {
                arr = new ArrayList<>(Arrays.asList(n));
                m_featureIdsForOrdinals.put(ordinal, arr);
            }
            else
            {
                // binarySearch with the descending comparator returns the insertion point as
                // −(point) − 1 when no equal is found. Example: levels with z [5, 3, 1] and a new
                // z 2 give −3, so ip = 2 and the list becomes [5, 3, 2, 1].
                int ip = Collections.binarySearch(arr, n, descendingComparator);
                if (ip < 0)
                    ip = -ip - 1;
                arr.add(ip, n);
            }
        }
    }

    private Navigation m_navigation;
    private GoogleNavigation m_googleNavigation;
    private AbstractFolder m_folder;
    private int m_navIndex;
    private boolean m_hasTask;

    /**
     * Replaces m_navigation only when Routes.json parses; initialize clears it beforehand, while
     * setNavIndex leaves the previous graph if the load fails.
     */
    private void loadNav()
    {
        AbstractFile navFile = m_folder.file("Routes.json");

        JSONObject nav = LoadDictionary_(navFile);
        if (nav != null)
            m_navigation = new Navigation(nav, m_navIndex);
    }

    /**
     * A null key disables outdoor routing, so the routing cases that need m_googleNavigation
     * return no result.
     */
    public void setGoogleApiKey(String key)
    {
        if (null != key)
            m_googleNavigation = new GoogleNavigation(key);
        else
            m_googleNavigation = null;
    }

    /**
     * Runs initialize off the UI thread, then on the UI thread applies the venue bounds to the map
     * and reports completion; getMapBounds needs a Venue layer with geometry.
     */
    private class InitializeTask extends AsyncTask<Void, Void, Void>
    {
        private Map<String, String[]> m_titleFieldsForMapLayer;
        private InitializationCallback m_callback;

        public InitializeTask(Map<String, String[]> titleFieldsForMapLayer, InitializationCallback callback)
        {
            m_titleFieldsForMapLayer = titleFieldsForMapLayer;
            m_callback = callback;
        }

        @Override
        protected Void doInBackground(Void... parms)
        {
            initialize(m_titleFieldsForMapLayer);
            return null;
        }

        @Override
        protected void onPostExecute(Void param)
        {
            // onPostExecute runs on the UI thread, so map calls and the callback happen there.
            if (null != m_map)
                m_map.setMapBounds(getMapBounds());
            m_callback.onIndoorMapManagerInitialized();
        }
    };

    /**
     * Rebuilds all venue tables from m_folder. Files are scanned first to learn level ordinals,
     * the venue POI and outline, and to sort every feature by its LEVEL_ID; then each ordinal is
     * processed, suite links applied, and the navigation and category files loaded.
     */
    private void initialize(Map<String, String[]> titleFieldsForMapLayer )
    {
        m_titleFieldsForMapLayer = null;
        m_venuePOI = null;
        m_featureObjects = null;
        m_featuresAtRoutePoints = null;
        m_featureIdsForOrdinals = null;
        m_navigation = null;
        // Feature tables stay null when the folder lists no files, while names and categories
        // start empty.
        m_featureNames = new HashMap<>();

        m_categoryKeywords = new ArrayList<>();


        final Comparator<Integer> descendingComparator = new MyComparator();

        AbstractFile[] files = m_folder.listFiles();

        if (null != files)
        {
            // map from level ids to their feature arrays
            HashMap<String, List<LayerFeature_>> featuresForLevels = new HashMap<>();

            List<LayerFeature_> featuresForVenue = new ArrayList<>(); // features having no level id

            // Levels info
            HashMap<String, Integer> levelId2Ordinal = new HashMap<>();

            for (AbstractFile file : files)
            {
                String filename = file.getName();
                String[] s = SplitFilename_(filename);
                // Only .geojson files are read; the base name becomes the layer name passed to the
                // delegate and the title field map.
                if (!s[1].equals("geojson"))
                    continue;

                JSONArray features = LoadLayer_(file);
                if (null == features)
                    continue;
                int nf = features.length();
                String layerName = s[0];

                // Maps each LEVEL_ID to its ORDINAL; a missing ORDINAL reads as 0 through optInt.
                // These features also go through the level sorting below like any other layer.
                if (layerName.equals("Levels")) // ordinals
                {
                    for (int i = 0; i < nf; ++i)
                    {
                        JSONObject dict = features.optJSONObject(i);
                        JSONObject props = dict.optJSONObject("properties");
                        int ord = props.optInt("ORDINAL");
                        String levelId = Utils.OptString(props, "LEVEL_ID");
                        levelId2Ordinal.put(levelId, ord);
                    }
                }
                else if (layerName.equals("Venue"))
                {
                    // The Venue layer must contain exactly one feature.
                    Assert.assertEquals(nf, 1);
                    JSONObject dict = features.optJSONObject(0);
                    JSONObject props = dict.optJSONObject("properties");

                    // obtain POI id for "outdoor routes"
                    JSONObject poi_google = props.optJSONObject("POI_Google");
                    if (null != poi_google)
                    {
                        String placeId = poi_google.optString("place_id");
                        // An empty place id counts as none, and the coordinate is read only when
                        // at least two numbers are present.
                        if (placeId.isEmpty())
                            placeId = null;
                        JSONArray ca = poi_google.optJSONArray("coordinate");
                        Mathe.MapPoint mp = null;
                        if (null != ca && ca.length() >= 2)
                        {
                            mp = new Mathe.MapPoint(0);
                            Utils.ReadCoord(ca, mp);
                        }
                        m_venuePOI = new Location(null, -1, new Coordinate3D(mp, 0), placeId, null);
                    }

                    JSONObject g = dict.optJSONObject("geometry");
                    // obtain polygon(s) for restricting indoor search
                    if (null != g)
                    {
                        String type = Utils.OptString(g, "type");
                        JSONArray coords = g.optJSONArray("coordinates");
                        switch (type)
                        {
                            case "Polygon":
                            {
                                MyGeometryPolygon geometryPolygon = new MyGeometryPolygon();
                                geometryPolygon.m_polygon = new MyPolygon(coords);
                                m_venueGeometry = geometryPolygon;
                            }
                            break;
                            case "MultiPolygon":
                            {
                                MyGeometryMultiPolygon geometryMultiPolygon = new MyGeometryMultiPolygon();
                                geometryMultiPolygon.m_multiPolygon = new MyMultiPolygon();
                                int nc = coords.length();
                                geometryMultiPolygon.m_multiPolygon.m_polygons = new ArrayList<>(nc);

                                ArrayList<MyPolygon> polygons = geometryMultiPolygon.m_multiPolygon.m_polygons;
                                for (int i = 0; i < nc; ++i)
                                {
                                    MyPolygon polygon = new MyPolygon(coords.optJSONArray(i));
                                    polygons.add(polygon);
                                }
                                m_venueGeometry = geometryMultiPolygon;
                            }
                            break;
                            default:
                                Assert.assertTrue(false);
                                break;
                        }
                        m_venueGeometry.buildBounds();
                    }
                }

                // features without a level id are added to every level
                for (int i = 0; i < nf; ++i)
                {
                    // This covers the Levels and Venue layers too; features lacking a LEVEL_ID go
                    // into featuresForVenue and are later parsed once for every level.
                    JSONObject dict = features.optJSONObject(i);
                    if (null == dict)
                        continue;
                    LayerFeature_ layerFeature = new LayerFeature_(dict, layerName);
                    JSONObject props = dict.optJSONObject("properties");
                    String thisLevelId = Utils.OptString(props, "LEVEL_ID");
                    if (thisLevelId.equals(""))
                    {
                        featuresForVenue.add(layerFeature);
                        continue;
                    }
                    List<LayerFeature_> arr = featuresForLevels.get(thisLevelId);
                    if (null == arr)
                    {
                        arr = new ArrayList<>();
                        featuresForLevels.put(thisLevelId, arr);
                    }

                    arr.add(layerFeature);
                }
            }

            // at this point, we know already the ordinals
            SparseArray<List<LayerFeature_>> featuresForOrdinals = new SparseArray<>();
            {
                // Level ids absent from the Levels layer are dropped along with their features,
                // and several level ids sharing an ordinal merge into one list.
                for (Map.Entry<String, List<LayerFeature_>> entry : featuresForLevels.entrySet())
                {
                    String levelId = entry.getKey();
                    Integer number = levelId2Ordinal.get(levelId);
                    if (null == number)
                        continue; // unknown level id
                    List<LayerFeature_> features = entry.getValue();
                    List<LayerFeature_> ma = featuresForOrdinals.get(number);
                    if (null == ma)
                    {
                        ma = new ArrayList<>();
                        featuresForOrdinals.put(number, ma);
                    }
                    for (LayerFeature_ ft : features)
                    {
                        ma.add(ft);
                    }
                }
            }

            // "SUITE"-to-points map
            HashMap<String, MySuiteObj> routePointsForSuites = new HashMap<>();

            // Title fields are stored here, once files are parsed, since later title lookups read
            // this field.
            m_titleFieldsForMapLayer = titleFieldsForMapLayer;

            m_featureObjects = new ArrayList<>();

            m_featuresAtRoutePoints = new HashMap<>();

            m_featureIdsForOrdinals = new SparseArray<>();

            {
                int m = featuresForOrdinals.size();
                for (int index = 0; index < m; ++index)
                {
                    // SparseArray keys are kept in ascending order, so levels are processed lowest
                    // first; venue-wide features follow each level's own features and get new
                    // indices on every level.
                    final int ordinal = featuresForOrdinals.keyAt(index);
                    List<LayerFeature_> features = featuresForOrdinals.get(ordinal);
                    proceedFeatures(features, ordinal, routePointsForSuites, titleFieldsForMapLayer, descendingComparator);

                    proceedFeatures(featuresForVenue, ordinal, routePointsForSuites, titleFieldsForMapLayer, descendingComparator);
                }

            }

            // Apply links
            for (MySuiteObj obj : routePointsForSuites.values())
            {
                // Runs after all levels so every suite's set already holds the points of members
                // on any level.
                obj.apply(m_featuresAtRoutePoints);
            }
        }

        loadNav();

        // Loaded even when no layer files exist; each entry gives a category name and keywords,
        // which are lowercased for search's case-insensitive prefix match.
        AbstractFile categoriesFile = m_folder.file("CategoryKeywords.txt");
        JSONArray ar = LoadArray_(categoriesFile);
        if (ar != null)
        {
            int n = ar.length();

            for (int i = 0; i < n; ++i)
            {
                JSONObject d = ar.optJSONObject(i);
                String categoryName = d.optString("cat");
                JSONArray keywords = d.optJSONArray("keywords");
                int m = keywords.length();
                List<String> kw = new ArrayList<>(m);
                for (int j = 0; j < m; ++j)
                {
                    String s = keywords.optString(j);
                    kw.add(s.toLowerCase());
                }
                MyCategoryKeywords kk = new MyCategoryKeywords(categoryName, kw);
                m_categoryKeywords.add(kk);
            }
        }
    }

    private static class MyCategoryKeywords
    {
        MyCategoryKeywords(String category, List<String> words)
        {   m_category = category; m_words = words;
        }
        private String m_category;
        private List<String> m_words;
    };

    /**
     * Runs search off the UI thread and delivers the result list, which may be null, to the
     * callback on the UI thread.
     */
    private class SearchTask extends AsyncTask<String, Void, List<FeatureDesc>>
    {
        private SearchCallback m_callback;

        public SearchTask(SearchCallback callback)
        {
            m_callback = callback;
        }

        @Override
        protected List<FeatureDesc> doInBackground(String... searchStr)
        {
            // Parameters are the search string followed by the property name compared against
            // matched categories.
            return search(searchStr[0], searchStr[1]);
        }

        @Override
        protected void onPostExecute(List<FeatureDesc> result)
        {
            m_callback.onSearchDone(result);
        }
    }

    /**
     * The ordinal must be a loaded level; iteration stops as soon as the callback returns true.
     */
    public void enumerateFeatures(int ordinal, EnumerateFeaturesCallback enumCallback)
    {
        List<Integer> level = m_featureIdsForOrdinals.get(ordinal);

        for (Integer featureIndex : level)
        {
            MyFeatureObject fobj = m_featureObjects.get(featureIndex);

            JSONObject props = fobj.m_theProps;
            String mapLayer = fobj.m_mapLayer;

            if (enumCallback.onEnumeratingFeature(featureIndex, mapLayer, props))
                break;
        }
    }

    public void searchAsync(String searchStr, String searchField, SearchCallback callback)
    {
        new SearchTask(callback).execute(searchStr, searchField);
    }

    /**
     * Folder and navigation index are stored before the task starts, because initialize and
     * loadNav read them on the background thread.
     */
    public void initializeAsync(AbstractFolder folder, Map<String, String[]> titleFieldsForMapLayer, int navIndex, InitializationCallback callback)
    {
        m_navIndex = navIndex;
        m_folder = folder;
        new InitializeTask(titleFieldsForMapLayer, callback).execute();
    }

    public int getNavIndex()
    {
        return m_navIndex;
    }

    /**
     * Returns true when the index is unchanged or the graph was reloaded, and false while a route
     * calculation runs, since that task reads m_navigation.
     */
    public boolean setNavIndex(int navIndex)
    {
        if (m_navIndex == navIndex)
            return true;

        if (m_hasTask)
            return false;

        m_navIndex = navIndex;
        loadNav();
        return true;
    }

    /**
     * For each feature on the current level, highest zIndex first: draws its geometry, adds an
     * icon marker at the bounds center when the delegate supplies one, then a label marker when
     * the feature has a non-empty first title.
     */
    private void createOverlays()
    {
        List<Integer> level = m_featureIdsForOrdinals.get(m_ordinal);

        for (Integer featureIndex : level)
        {
            MyFeatureObject fobj = m_featureObjects.get(featureIndex);

            JSONObject props = fobj.m_theProps;
            String mapLayer = fobj.m_mapLayer;

            String[] tt = m_titleFieldsForMapLayer.get(mapLayer);
            String theTitle = GetTitle_(props, tt, 0);
            String theSubtitle = GetTitle_(props, tt, 1);

            MyGeometry geometry = fobj.m_geometry;

            geometry.render(mapLayer, props, this, featureIndex, fobj.m_zIndex);

            IconOptions iconOptions = null;

            if (null != m_delegate)
                iconOptions = m_delegate.getIconOptions(mapLayer, props);

            int iconHeight = 0;

            if (null != iconOptions)
            {
                Mathe.MapPoint c = new Mathe.MapPoint(0);
                geometry.bounds().getCenter(c);

                // No anchor offset; the callout sits at the horizontal center of the icon.
                PinInfo pi = new PinInfo(iconOptions.m_bitmap, 0, 0, iconOptions.m_bitmap.getWidth() * 0.5f, 0);

                Location loc = new Location(this, featureIndex, new Coordinate3D(c, m_ordinal), null, null);

                IMarker marker = m_map.addMarker(iconOptions.m_priority, loc, pi, theTitle, theSubtitle, false, iconOptions.m_minZoomLevel, iconOptions.m_maxZoomLevel, false, s_thisIsIcon);

                // Remembered so the label below is offset by half the icon plus half the text.
                iconHeight = iconOptions.m_bitmap.getHeight();
                m_markers.add(marker);
            }

            if (null != theTitle && !theTitle.isEmpty())
            {
                TextOptions textOptions = null;

                if (null != m_delegate)
                    textOptions = m_delegate.getTextOptions(mapLayer, props);

                if (null == textOptions)
                {
                    // Default label style for when no delegate or no text options are given, so
                    // every titled feature still gets a label.
                    textOptions = new TextOptions(20, Color.BLACK, 0, -1, 200, 0, 0, 0, null);
                }

                Bitmap bitmap =  Utils.CreateBitmapForText(theTitle, textOptions.m_fontSize, textOptions.m_textColor,
                        null, 0.0f, textOptions.m_backgroundColor, textOptions.m_paddingHorizontal,
                        textOptions.m_paddingVertical, textOptions.m_typeface);

                Mathe.MapPoint c = new Mathe.MapPoint(0);
                geometry.bounds().getCenter(c);

                // Label y offset is (icon height + text height) / 2. Example: a 40 px icon and 20
                // px text give 30; with no icon it is half the text height, 10.
                PinInfo pi = new PinInfo(bitmap, 0, (iconHeight + bitmap.getHeight()) * 0.5f, bitmap.getWidth() * 0.5f, 0);

                Location loc = new Location(this, featureIndex, new Coordinate3D(c, m_ordinal), null, null);
                IMarker marker = m_map.addMarker(textOptions.m_priority, loc, pi, theTitle, theSubtitle, false, textOptions.m_minZoomLevel, textOptions.m_maxZoomLevel, false, s_thisIsLabel);
                m_markers.add(marker);
            }
        }
    }

    private Location m_userLocation;

    /**
     * A null location removes the user pin. Otherwise the existing mark is moved or a new one is
     * created with color 0, which equals Color.TRANSPARENT, so it always shows a pin rather than a
     * selection.
     */
    public void setUserLocation(Location location, float bearing)
    {
        m_userLocation = location;
        if (null == location)
        {
            dropMark(s_userLocationId);
            return;
        }

        // setMarkLocation returns false only when no user mark exists yet.
        if (!setMarkLocation(s_userLocationId, location))
        {
            createMark(location, 0, 0, 0, false, s_userLocationId);
        }

        // The map is told about the location only when the pin exists, which MarkObject.update
        // allows only when the user is on the shown level.
        MarkObject markObject = m_marks.get(s_userLocationId);
        if (null != markObject.m_pin)
        {
            m_map.onUserLocation(location, bearing);
        }
    }

    /**
     * Point of interest on a level. A non-negative featureIndex takes its coordinate from that
     * feature's bounds center and needs a non-null manager; otherwise the given coordinate is
     * copied.
     */
    public static class Location implements Parcelable
    {
        public Coordinate3D m_coord3D;
        public int m_featureIndex;
        public String m_placeId;
        public String m_placeName; // for user marks

        public Location(Manager manager, int featureIndex, Coordinate3D coordinate3D, String placeId, String placeName)
        {
            m_featureIndex = featureIndex;
            if (featureIndex >= 0)
            {
                m_coord3D = new Coordinate3D(0);
                manager.getFeatureCoordinate3D(featureIndex, m_coord3D);
            }
            else if (null != coordinate3D)
            {
                m_coord3D = new Coordinate3D(coordinate3D);
            }
            m_placeId = placeId;
            m_placeName = placeName;
        }

        public Location(Location rhs)
        {
            m_coord3D = new Coordinate3D(rhs.m_coord3D);
            m_featureIndex = rhs.m_featureIndex;
            m_placeId = rhs.m_placeId;
            m_placeName = rhs.m_placeName;
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        /**
         * Field order here must match the order Location(Parcel) reads them in.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeString(m_placeName);
            dest.writeString(m_placeId);
            dest.writeDouble(m_coord3D.m_coordinate.x);
            dest.writeDouble(m_coord3D.m_coordinate.y);
            dest.writeInt(m_coord3D.m_ordinal);
            dest.writeInt(m_featureIndex);
        }

        public static final Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>()
        {
            @Override
            public Location createFromParcel(Parcel source)
            {
                return new Location(source);
            }

            @Override
            public Location[] newArray(int size)
            {
                return new Location[size];
            }
        };

        public Location(Parcel parcel)
        {
            m_placeName = parcel.readString();
            m_placeId = parcel.readString();
            double x = parcel.readDouble();
            double y = parcel.readDouble();
            int ordinal = parcel.readInt();
            m_coord3D = new Coordinate3D(new Mathe.MapPoint(x, y), ordinal);
            m_featureIndex = parcel.readInt();
        }
    }

    /**
     * A route stored by id; its path is kept across level changes while its polylines and arrows
     * are rebuilt for whichever level is shown.
     */
    private static class RouteObject
    {
        List<Coordinate3D> m_path;
        IndoorPolylineOptions m_options;
        IPolyline[] m_polylines;
        IArrows[] m_arrows;

        public RouteObject(List<Coordinate3D> path, IndoorPolylineOptions options)
        {
            m_path = path;
            m_options = options;
        }

        void dropAll()
        {
            if (null != m_polylines)
            {
                for (IPolyline polyline : m_polylines)
                    polyline.remove();
                m_polylines = null;
            }
            if (null != m_arrows)
            {
                for (IArrows arrows : m_arrows)
                    arrows.remove();
                m_arrows = null;
            }
        }

        /**
         * Drops the old drawing, then splits the path into contiguous runs on the current level;
         * each run gets its own polyline and arrows. A route with no points on this level draws
         * nothing.
         */
        void update(Manager manager)
        {
            dropAll();

            List<List<Mathe.MapPoint>> lines = GetPathFor(m_path, manager.m_ordinal);
            m_polylines = new IPolyline[lines.size()];
            m_arrows = new IArrows[lines.size()];

            int i = 0;
            // one polyline and its arrows per path part on the current level
            for (List<Mathe.MapPoint> lst : lines)
            {
                m_polylines[i] = manager.m_map.addPolyline(m_options, lst, null, 1);
                // Arrows are drawn one z-index above the route line.
                m_arrows[i] = manager.m_map.addArrows(m_options.m_zIndex + 1, lst);
                ++i;
            }
        }
    };

    private Map<String, RouteObject> m_routes = new HashMap<>();

    /**
     * A mark shows either an outline of the feature at its location (when m_color is not
     * transparent and the geometry supports selection) or a pin.
     */
    private static class MarkObject
    {
        public MarkObject(Location location, int color, float lineWidth, int pinColor)
        {
            m_location = location;
            m_color = color;
            m_lineWidth = lineWidth;
            m_pinColor = pinColor;
        }

        void dropPin(Manager manager)
        {
            if (null != m_pin)
            {
                manager.m_markers.remove(m_pin);
                m_pin.remove();
                m_pin = null;
            }
        }

        void dropSelection()
        {
            if (null != m_polygons)
            {
                for (IPolygon polygon : m_polygons)
                    polygon.remove();
                m_polygons = null;
            }
            m_selectedFeatureIndex = -1;
        }

        void dropAll(Manager manager)
        {
            dropSelection();
            dropPin(manager);
        }

        /**
         * Off-level marks are removed but the object is kept for later levels. A selection is
         * tried first; when none results, a pin is created or moved, and a successful selection
         * removes any pin.
         */
        void update(Manager manager, boolean needSelect)
        {
            if (m_location.m_coord3D.m_ordinal != manager.m_ordinal) // hide existing
            {
                dropAll(manager);
                return;
            }

            // show
            if (m_color != Color.TRANSPARENT)
            {
                // The location moved to another feature, so the old outline must go before a new
                // one is drawn.
                if (m_selectedFeatureIndex != m_location.m_featureIndex)
                {
                    dropSelection(); // drop old one
                }

                if (null == m_polygons && m_location.m_featureIndex >= 0)
                {
                    m_selectedFeatureIndex = m_location.m_featureIndex;
                    m_polygons = manager.selectFeatureIndex(m_location.m_featureIndex, m_color, m_lineWidth);
                }
            }

            // Also reached when the color is transparent or the location is not a feature.
            if (null == m_polygons)
            {
                if (null == m_pin)
                {
                    PinInfo pi = (null != manager.m_delegate) ? manager.m_delegate.getPinInfo(m_pinColor) : null;
                    String[] titles = new String[2];
                    manager.getTitleForLocation(m_location, titles);
                    // Zoom range −1 to 1e6 keeps the pin inside any zoom range the visibility pass
                    // checks.
                    m_pin = manager.m_map.addMarker(1001, m_location, pi, titles[0], titles[1], true, -1, 1e6f, needSelect, s_thisIsNone);
                    manager.m_markers.add(m_pin);

                    if (needSelect)
                        manager.m_map.selectMarker(m_pin);
                }
                else
                {
                    m_pin.setPosition(m_location.m_coord3D.m_coordinate);
                }
            }
            else
                dropPin(manager);
        }

        private Location m_location;
        private IMarker m_pin;
        private IPolygon[] m_polygons;
        private int m_pinColor;
        private int m_color;
        private float m_lineWidth;
        /**
         * −1 means no outline is currently drawn.
         */
        private int m_selectedFeatureIndex;

        {
            m_selectedFeatureIndex = -1;
        }
    };

    private Map<String, MarkObject> m_marks = new HashMap<>();

    public boolean routeExists(String userId)
    {
        return m_routes.get(userId) != null;
    }

    /**
     * With full false, the drawing is removed but the route stays registered for the next level
     * change.
     */
    private void dropRoute(String userId, boolean full)
    {
        RouteObject obj = m_routes.get(userId);
        if (null != obj)
        {
            obj.dropAll();
            if (full)
                m_routes.remove(userId);
        }
    }

    private void dropMark(String userId, boolean full)
    {
        MarkObject obj = m_marks.get(userId);
        if (null != obj)
        {
            obj.dropAll(this);
            if (full)
                m_marks.remove(userId);
        }
    }

    public void dropMark(String userId)
    {
        dropMark(userId, true);
    }

    public void dropRoute(String userId)
    {
        dropRoute(userId, true);
    }

    /**
     * Replaces any mark with the same id and draws the new one at once if its level is shown.
     */
    public void createMark(Location location, int color, float lineWidth, int pinColor, boolean needSelect, String userId)
    {
        dropMark(userId);
        MarkObject mark = new MarkObject(location, color, lineWidth, pinColor);
        mark.update(this, needSelect);
        m_marks.put(userId, mark);
    }

    /**
     * Replaces any route with the same id; it is drawn at once for the current level and redrawn
     * on each level change.
     */
    public void createRoute(List<Coordinate3D> path, IndoorPolylineOptions options, String userId)
    {
        dropRoute(userId);
        RouteObject route = new RouteObject(path, options);
        route.update(this);
        m_routes.put(userId, route);
    }

    public interface CalcRouteCallback
    {
        void onIndoorMapManagerRouteCalculated(RouteResult[] results);
    }

    public Location markLocation(String userId)
    {
        MarkObject obj = m_marks.get(userId);
        if (null == obj)
            return null;
        return obj.m_location;
    }

    /**
     * Returns false when no mark has this id; otherwise moves it and redraws without selecting the
     * pin.
     */
    public boolean setMarkLocation(String userId, Location location)
    {
        MarkObject obj = m_marks.get(userId);
        if (null == obj)
            return false;
        obj.m_location = location;
        obj.update(this, false);
        return true;
    }

    /**
     * Only feature icons and labels reach the callback; pins and markers without a feature are
     * skipped. Visibility is recomputed afterwards so new zoom ranges apply at once.
     */
    public void setZoomLevels(SetZoomLevelsCallback callback)
    {
        float[] z = new float[2];

        for (IMarker m : m_markers)
        {
            IMarker.MyAnnotationObj ao = m.getAnnotationObject();
            if (null != ao && ao.m_type != s_thisIsNone)
            {
                int fi = ao.m_location.m_featureIndex;
                if (fi < 0)
                    continue;

                String mapLayer = mapLayerForFeature(fi);
                JSONObject props = propsForFeature(fi);
                boolean isIcon = ao.m_type == s_thisIsIcon;
                z[0] = ao.m_minZoomLevel;
                z[1] = ao.m_maxZoomLevel;
                callback.onMarker(mapLayer, props, isIcon, z);
                ao.m_minZoomLevel = z[0];
                ao.m_maxZoomLevel = z[1];
            }
        }
        m_map.getReadyToCalcRect();
        updateAnnotationsVisibility();
    }

    /**
     * Showing the current level does nothing. Marks and routes stay registered; only their
     * drawings are dropped and rebuilt for the new level.
     */
    private void showOrdinal(int ordinal, boolean fromUserCall)
    {
        if (m_ordinal == ordinal)
            return;

        // A level change asked for by the caller turns user tracking off so the map does not jump
        // back to the user's level.
        if (fromUserCall)
            m_map.setUserTrackingMode(0);

        for (MarkObject mo : m_marks.values())
            mo.dropAll(this);

        for (RouteObject ro : m_routes.values())
            ro.dropAll();

        // remove old stuff
        if (null != m_polylines)
        {
            for (IPolyline polyline : m_polylines)
                polyline.remove();
            m_polylines.clear();
        }
        if (null != m_polygons)
        {
            for (Map.Entry<IPolygon, Integer> entry : m_polygons.entrySet())
            {
                entry.getKey().remove();
            }
            m_polygons.clear();
        }
        if (null != m_markers)
        {
            for (IMarker m : m_markers)
                m.remove();
            m_markers.clear();
        }

        m_ordinal = ordinal;

        // The invalid level leaves the map empty with all overlay collections cleared.
        if (m_ordinal != kPC_IndoorMapInvalidLevel)
        {
            if (null == m_polygons)
            {
                m_polygons = new HashMap<>();
            }
            if (null == m_polylines)
            {
                m_polylines = new ArrayList<>();
            }
            if (null == m_markers)
            {
                m_markers = new ArrayList<>();
            }

            createOverlays();

            for (MarkObject mo : m_marks.values())
                mo.update(this, false);

            for (RouteObject ro : m_routes.values())
                ro.update(this);

            if (null != m_delegate)
                m_delegate.onLevelLoaded(m_ordinal);

            // In overlay mode visibility is applied now; otherwise it waits for the next camera
            // idle event.
            if (m_map.isOverlayMode())
                updateAllVisibility();
        }
    }

    public void showOrdinal(int ordinal)
    {
        showOrdinal(ordinal, true);
    }

    /**
     * Splits the path into runs of consecutive points on the level. Example: ordinals [1, 1, 2, 1]
     * for level 1 give [[p0, p1], [p3]].
     */
    private static List<List<Mathe.MapPoint>> GetPathFor(List<Coordinate3D> path, int ordinal)
    {
        ArrayList<List<Mathe.MapPoint>> al = new ArrayList<>();

        List<Mathe.MapPoint> curList = null;

        for (Coordinate3D c : path)
        {
            boolean isOk = c.m_ordinal == ordinal;

            if (isOk)
            {
                if (null == curList)
                {
                    curList = new ArrayList<>();
                    al.add(curList);
                }
                curList.add(c.m_coordinate);
            }
            else
            {
                curList = null;
            }
        }
        return al;
    }

    /**
     * Route points of the feature at the location, or null for pins, pseudo indices and features
     * without route points.
     */
    Set<Integer> getNavPoints(Location loc)
    {
        if (0 <= loc.m_featureIndex && loc.m_featureIndex < m_featureObjects.size())
        {
            MyFeatureObject obj = m_featureObjects.get(loc.m_featureIndex);
            return obj.m_routePointsSet;
        }
        return null;
    }

    /**
     * 4 km/h makes 3.6 / 4 = 0.9 seconds per meter, so 100 m gives 90 s.
     */
    private static double GetPedestrianTime_(double d) // just for simplicity
    {
        double speedKmH = 4; // walking average
        double vInv = 3.6 / speedKmH; // seconds per meter
        return d * vInv;
    }

    /**
     * Chooses between an indoor route, an outdoor route, or an outdoor plus indoor pair split at
     * the venue POI, depending on which ends are inside the venue. Returns null when any needed
     * leg fails or no indoor graph is loaded.
     */
    private class CalcRouteTask extends AsyncTask<Location, Void, RouteResult[]>
    {
        private final CalcRouteCallback m_callback;

        public CalcRouteTask(CalcRouteCallback callback)
        {
            m_callback = callback;
        }

        @Override
        protected RouteResult[] doInBackground(Location... args)
        {
            Location from = args[0];
            Location to = args[1];
            RouteResult[] ret = null;
            if (null != m_navigation)
            {
                boolean fromIn = true;
                boolean toIn = true;

                // Outside overlay mode, or without a venue outline, both ends start as inside and
                // only the delegate can change that.
                if (null != m_venueGeometry && m_map.isOverlayMode())
                {
                    fromIn = m_venueGeometry.contains(from.m_coord3D.m_coordinate);
                    toIn = m_venueGeometry.contains(to.m_coord3D.m_coordinate);
                }

                // let the delegate refine the result
                if (null != m_delegate)
                {
                    fromIn = m_delegate.isPointInsideVenue(from, false, fromIn);
                    toIn = m_delegate.isPointInsideVenue(to, true, toIn);
                }

                // Both inside: one indoor result; a negative length means no path and leaves the
                // result null.
                if (fromIn && toIn)
                {
                    double[] lenIndoor = {-1};
                    List<IndoorMapStep> stepsIndoor = new ArrayList<>();
                    List<Coordinate3D> bestPathIndoor = m_navigation.getPath(Manager.this, from, to, lenIndoor, stepsIndoor);

                    if (lenIndoor[0] >= 0)
                    {
                        ret = new RouteResult[] {new RouteResult(bestPathIndoor, (int) GetPedestrianTime_(lenIndoor[0]), (int) lenIndoor[0], stepsIndoor, true)};
                    }
                }
                else if (!fromIn && !toIn)
                {
                    // Both outside: one outdoor result, only when m_googleNavigation is set and
                    // reports a length.
                    if (null != m_googleNavigation)
                    {
                        List<IndoorMapStep> stepsOutdoor = new ArrayList<>();
                        int[] durationLengthOutdoor = {-1, -1};
                        List<Coordinate3D> bestPathOutdoor = m_googleNavigation.getPath(from, to, durationLengthOutdoor, stepsOutdoor);
                        if (durationLengthOutdoor[1] >= 0)
                        {
                            ret = new RouteResult[] {new RouteResult(bestPathOutdoor, durationLengthOutdoor[0], durationLengthOutdoor[1], stepsOutdoor, false)};
                        }
                    }
                }
                else if (null != m_venuePOI && null != m_googleNavigation)
                {
                    // Outdoor-aware indoor mode: route from/to the venue POI, indoor and outdoor parts are separate results.
                    if (fromIn && !toIn) // "leave the building"
                    {
                        // The outdoor leg is computed first because its first point becomes the
                        // indoor leg's goal.
                        List<IndoorMapStep> stepsOutdoor = new ArrayList<>();
                        int[] durationLengthOutdoor = {-1, -1};
                        List<Coordinate3D> bestPathOutdoor = m_googleNavigation.getPath(m_venuePOI, to, durationLengthOutdoor, stepsOutdoor);
                        if (durationLengthOutdoor[1] >= 0 && null != bestPathOutdoor && !bestPathOutdoor.isEmpty())
                        {
                            double[] lenIndoor = {-1};
                            List<IndoorMapStep> stepsIndoor = new ArrayList<>();

                            // the indoor part ends where the outdoor path starts
                            Location to2 = new Location(null, s_goOutdoorMarker, bestPathOutdoor.get(0), null, null);

                            List<Coordinate3D> bestPathIndoor = m_navigation.getPath(Manager.this, from, to2, lenIndoor, stepsIndoor);

                            if (lenIndoor[0] >= 0)
                            {
                                // Results are in walking order: indoor leg first, then the outdoor
                                // leg.
                                ret = new RouteResult[] {new RouteResult(bestPathIndoor, (int) GetPedestrianTime_(lenIndoor[0]), (int) lenIndoor[0], stepsIndoor, true),
                                        new RouteResult(bestPathOutdoor, durationLengthOutdoor[0], durationLengthOutdoor[1], stepsOutdoor, false)};
                            }
                        }
                    }
                    else // "arrive to the building"
                    {
                        // Reached only when exactly one end is inside and the first case failed,
                        // so this must be the inward case.
                        Assert.assertTrue(!fromIn && toIn);
                        // first the outdoor part...
                        List<IndoorMapStep> stepsOutdoor = new ArrayList<>();
                        int[] durationLengthOutdoor = {-1, -1};
                        List<Coordinate3D> bestPathOutdoor = m_googleNavigation.getPath(from, m_venuePOI, durationLengthOutdoor, stepsOutdoor);
                        if (durationLengthOutdoor[1] >= 0 && null != bestPathOutdoor && !bestPathOutdoor.isEmpty())
                        {
                            // second part, indoor
                            double[] lenIndoor = {-1};
                            List<IndoorMapStep> stepsIndoor = new ArrayList<>();

                            // the indoor part starts where the outdoor path ends
                            Location from2 = new Location(null, -1, bestPathOutdoor.get(bestPathOutdoor.size() - 1), null, null);

                            List<Coordinate3D> bestPathIndoor = m_navigation.getPath(Manager.this, from2, to, lenIndoor, stepsIndoor);
                            if (lenIndoor[0] >= 0)
                            {
                                ret = new RouteResult[] {new RouteResult(bestPathOutdoor, durationLengthOutdoor[0], durationLengthOutdoor[1], stepsOutdoor, false),
                                        new RouteResult(bestPathIndoor, (int) GetPedestrianTime_(lenIndoor[0]), (int) lenIndoor[0], stepsIndoor, true)};
                            }
                        }
                    }
                }
            }
            // Null when no route was found or the needed navigation data is missing.
            return ret;
        }

        @Override
        protected void onPostExecute(RouteResult[] ret)
        {
            // Cleared on the UI thread before the callback, so the callback may start another
            // calculation.
            m_hasTask = false;
            m_callback.onIndoorMapManagerRouteCalculated(ret);
        }
    }

    public boolean canCalcRoute()
    {
        return !m_hasTask;
    }

    /**
     * Callers should check canCalcRoute first; the junit check throws when a calculation is
     * already running.
     */
    public void calcRoute(Location locFrom, Location locTo, CalcRouteCallback callback)
    {
        Assert.assertTrue(!m_hasTask);
        m_hasTask = true;
        new CalcRouteTask(callback).execute(locFrom, locTo);
    }

    // lowercase here
    private static boolean StartsWith_(String bigString, String smallString, int n)
    {
        // With n = 3, a lowercase query of at least 3 characters prefix-matches a keyword, so
        // "caf" matches "cafe"; shorter queries must equal the keyword, ignoring case.
        if (smallString.length() >= n)
            return bigString.startsWith(smallString);
        else
            return bigString.equalsIgnoreCase(smallString);
    }

    private List<MyCategoryKeywords> m_categoryKeywords;

    /**
     * Queries shorter than 2 characters return null. A feature matches when its name contains the
     * query ignoring case, or when its searchField property equals a category whose keyword
     * matched; results are sorted by name.
     */
    public final List<FeatureDesc> search(String searchStr, String searchField)
    {
        if (searchStr.length() < 2)
            return null;

        final String searchStrL = searchStr.toLowerCase();

        List<String> categories = new ArrayList<>();
        for (MyCategoryKeywords kk : m_categoryKeywords)
        {
            for (String s : kk.m_words)
            {
                // One keyword match is enough to add the category, so the rest of its keywords are
                // skipped.
                if (StartsWith_(s, searchStrL, 3))
                {
                    categories.add(kk.m_category);
                    break;
                }
            }
        }

        List<FeatureDesc> ret = new ArrayList<>();

        for (String name : m_featureNames.keySet())
        {
            List<Integer> featureIndices = m_featureNames.get(name);
            boolean nameMatches = name.toLowerCase().contains(searchStrL);

            for (Integer featureIndex : featureIndices)
            {
                // Category names are compared case-sensitively with the property value; a feature
                // listed under several names can appear once per name.
                if (nameMatches || categories.contains(m_featureObjects.get(featureIndex).m_theProps.optString(searchField)))
                {
                    FeatureDesc fd = new FeatureDesc(name, featureIndex);
                    ret.add(fd);
                }
            }
        }
        // Only names are compared, so entries with equal names keep their relative order from the
        // stable sort.
        Collections.sort(ret, new Comparator<FeatureDesc>()
        {
            @Override
            public int compare(FeatureDesc d1, FeatureDesc d2)
            {
                return d1.m_name.compareTo(d2.m_name);
            }
        });
        return ret;
    }

    private void updatePolygonsVisibility()
    {
        if (null == m_polygons)
            return;
        for (Map.Entry<IPolygon, Integer> entry : m_polygons.entrySet())
        {
            IPolygon p = entry.getKey();
            m_map.updateVisibility(p);
        }
    }

    private void updatePolylinesVisibility()
    {
        if (null == m_polylines)
            return;
        for (IPolyline p : m_polylines)
        {
            m_map.updateVisibility(p);
        }
    }

    /**
     * Hides markers outside their zoom range or without a screen rectangle, then hides overlapping
     * ones so the marker later in the sorted list wins; markers flagged always visible neither
     * hide others nor get hidden.
     */
    private void updateAnnotationsVisibility()
    {
        ensureMarkersSorted();
        if (null == m_markers)
            return;

        int n = m_markers.size();
        if (0 == n)
            return;

        boolean[] hidden = new boolean[n];

        float zoomLevel = m_map.getZoom();

        RectF[] rects = new RectF[n];

        int i = 0;
        for (IMarker m : m_markers)
        {
            rects[i] = new RectF();
            IMarker.MyAnnotationObj obj = m.getAnnotationObject();
            // getRect returning false, treated as having no screen rectangle, hides the marker.
            hidden[i] = obj.m_minZoomLevel > zoomLevel || zoomLevel > obj.m_maxZoomLevel || !m_map.getRect(m, rects[i]);
            ++i;
        }

        // a visible marker hides the lower-ranked markers it overlaps
        for (i = n - 1; i >= 0; --i)
        {
            // Example: with markers 0, 1 and 2 visible and 2 overlapping 0, the pass from 2
            // downward hides 0 while 1 stays visible.
            if (!hidden[i])
            {
                IMarker mi = m_markers.get(i);
                IMarker.MyAnnotationObj obji = mi.getAnnotationObject();
                if (!obji.m_isAlwaysVisible)
                {
                    RectF recti = rects[i];
                    for (int j = i - 1; j >= 0; --j)
                    {
                        if (!hidden[j])
                        {
                            IMarker mj = m_markers.get(j);
                            IMarker.MyAnnotationObj objj = mj.getAnnotationObject();
                            if (!objj.m_isAlwaysVisible)
                            {
                                RectF rectj = rects[j];

                                if (RectF.intersects(recti, rectj))
                                {
                                    hidden[j] = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        i = 0;
        for (IMarker m : m_markers)
        {
            m.setVisible(!hidden[i]);
            ++i;
        }
    }

    /**
     * Public and optional; every use checks for null and falls back to defaults or skips the
     * callback.
     */
    public Delegate m_delegate;

    public final void setOnChangedUserTrackingModeListener(IMap.OnChangedUserTrackingModeListener listener)
    {
        m_userOnChangedUserTrackingModeListener = listener;
    }

    /**
     * Layer name and properties of one feature, handed to elevatorNameForFeatures.
     */
    public static class FeatureParams
    {
        FeatureParams(String mapLayer, JSONObject props)
        {
            m_mapLayer = mapLayer;
            m_props = props;
        }
        public final String m_mapLayer;
        public final JSONObject m_props;
    };

    public static final class FeatureDesc
    {
        FeatureDesc(String name, int featureIndex)
        {
            m_name = name;
            m_featureIndex = featureIndex;
        }
        public final String m_name;
        public final int m_featureIndex;
    }

    /**
     * Example: Instr_("X", 3) gives "Take X to level 3".
     */
    static String Instr_(String name, int ordinal)
    {
        return String.format("Take %1$s to level %2$d", name, ordinal);
    }

    private Map<String, String[]> m_titleFieldsForMapLayer;
    // Feature indices => MyFeatureObjects
    private ArrayList<MyFeatureObject> m_featureObjects;

    /**
     * Route point id mapped to every feature linked to it; filled by MakeLink_ during initialize.
     */
    private Map<Integer, List<MyFeatureObject>> m_featuresAtRoutePoints;

    /**
     * Uses the delegate's name for one feature when the index is valid and a delegate is set;
     * otherwise the default name.
     */
    String instructionForOrdinalAndFeatureIndex(int ordinal, int featureIndex)
    {
        String name = s_defaultElevatorName;

        int n = m_featureObjects.size();

        if (0 <= featureIndex && featureIndex < n && null != m_delegate)
        {
            MyFeatureObject fobj = m_featureObjects.get(featureIndex);
            FeatureParams p = new FeatureParams(fobj.m_mapLayer, fobj.m_theProps);
            name = m_delegate.elevatorNameForFeatures(Arrays.asList(p));
        }
        return Instr_(name, ordinal);
    }

    /**
     * The waypoint id must have linked features in m_featuresAtRoutePoints; all of them are passed
     * to the delegate, or the default name is used when there is none.
     */
    String instructionForOrdinalAndWaypoint(int ordinal, int waypointIndex)
    {
        {
            List<MyFeatureObject> farr = m_featuresAtRoutePoints.get(waypointIndex);

            ArrayList<FeatureParams> arr = new ArrayList<>(farr.size());
            for (MyFeatureObject fobj : farr)
            {
                arr.add(new FeatureParams(fobj.m_mapLayer, fobj.m_theProps));
            }

            String name = (null != m_delegate) ? m_delegate.elevatorNameForFeatures(arr) : s_defaultElevatorName;

            return Instr_(name, ordinal);
        }
    }
}
