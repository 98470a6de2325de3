/*
 * Adapts IndoorMap to IMap so that Manager can drive it. Most calls pass straight through. Markers
 * are wrapped in MarkerMyMarker on the way out and unwrapped on the way back in, so select,
 * deselect and getRect accept only handles made here; any other IMarker fails the cast. Polygons,
 * polylines and arrows come back from IndoorMap already as handles. Overlay mode is always off,
 * and the rect-preparation and visibility hooks do nothing.
 */
package com.torreza.pc_indoormapoverlaylib;

import android.graphics.RectF;

import java.util.List;

/**
 * IMap over an IndoorMap, which an app hands to Manager.
 */
public class MapImplIndoor implements IMap
{
    private final IndoorMap m_map;

    /**
     * The map must be the one MapFragment.getMap returns once its view exists; a null map makes
     * the first forwarded call throw NullPointerException.
     */
    public MapImplIndoor(IndoorMap map)
    {
        m_map = map;
    }

    @Override
    public void setOnLongPressListener(OnLongPressListener listener)
    {
        m_map.setOnLongPressListener(listener);
    }

    @Override
    public void setOnShortClickListener(OnShortClickListener listener)
    {
        m_map.setOnShortClickListener(listener);
    }

    @Override
    public void setCalloutListener(CalloutListener listener)
    {
        m_map.setCalloutListener(listener);
    }

    @Override
    public void setOnCameraIdleListener(OnCameraIdleListener listener)
    {
        m_map.setOnCameraIdleListener(listener);
    }

    @Override
    public void setOnMarkersUpdatedListener(OnMarkersUpdatedListener listener)
    {
        m_map.setOnMarkersUpdatedListener(listener);
    }

    @Override
    public void setOnChangedUserTrackingModeListener(OnChangedUserTrackingModeListener listener)
    {
        m_map.setOnChangedUserTrackingModeListener(listener);
    }

    @Override
    public IPolygon addPolygon(IndoorPolygonOptions options, List<Utils.MyLineString> rings)
    {
        return m_map.addPolygon(options, rings, 0);
    }

    @Override
    public IPolyline addPolyline(IndoorPolylineOptions options, List<Mathe.MapPoint> points, Mathe.MapRect bounds, int layer)
    {
        return m_map.addPolyline(options, points, layer);
    }

    @Override
    public IMarker addMarker(int zOrder, Manager.Location location, Manager.PinInfo pinInfo, String title, String subtitle,
                             boolean alwaysVisible, float minZoomLevel, float maxZoomLevel, boolean immediately, int type)
    {
        // Wrapping each new Marker means Manager sees only IMarker; the wrapper reaches back to
        // the Marker's own map for visibility, removal and moves.
        return new MarkerMyMarker(m_map.addMarker(zOrder, location, pinInfo, title, subtitle, alwaysVisible,
                minZoomLevel, maxZoomLevel, immediately, type));
    }

    @Override
    public IArrows addArrows(int zOrder, List<Mathe.MapPoint> points)
    {
        return m_map.addArrows(zOrder, points);
    }

    @Override
    public void selectMarker(IMarker marker)
    {
        // The cast throws ClassCastException for a handle not made by addMarker here.
        m_map.selectAnnotation(((MarkerMyMarker)marker).m_marker);
    }

    @Override
    public void deselectMarker(IMarker marker)
    {
        m_map.deselectAnnotation(((MarkerMyMarker)marker).m_marker);
    }

    @Override
    public boolean getRect(IMarker marker, RectF rect)
    {
        return m_map.getRect(((MarkerMyMarker)marker).m_marker, rect);
    }

    @Override
    public boolean isOverlayMode()
    {
        return false;
    }

    /**
     * Nothing to prepare: IndoorMap draws every overlay into its bitmaps on each redraw.
     */
    @Override
    public void getReadyToCalcRect()
    {
    }

    /**
     * Empty for the same reason as getReadyToCalcRect.
     */
    @Override
    public void updateVisibility(IPolygon polygon)
    {
    }

    @Override
    public void updateVisibility(IPolyline polyline)
    {
    }

    @Override
    public float getZoom()
    {
        return m_map.getZoom();
    }

    @Override
    public void setMapBounds(Mathe.MapRect rect)
    {
        m_map.setMapBounds(rect);
    }

    @Override
    public void onUserLocation(Manager.Location location, float bearing)
    {
        m_map.onUserLocation(location, bearing);
    }

    @Override
    public int getUserTrackingMode()
    {
        return m_map.getUserTrackingMode();
    }

    @Override
    public void setUserTrackingMode(int mode)
    {
        m_map.setUserTrackingMode(mode);
    }

    @Override
    public void setCameraPosition(IndoorCameraPosition position, boolean animated)
    {
        m_map.setCameraPosition(position, animated);
    }

    @Override
    public IndoorCameraPosition getCameraPosition()
    {
        return m_map.getCameraPosition();
    }

    @Override
    public void setVisibleMapRect(Mathe.MapRect rect, boolean animated)
    {
        m_map.setVisibleMapRect(rect, animated);
    }
}
