/*
 * Drawing surface that Manager works through. It registers listeners for gestures, callouts,
 * camera idle, marker updates and tracking-mode changes. It adds polygons, polylines, markers and
 * arrows, each returned as a handle with remove, and it drives the camera and the user location.
 * MapImplIndoor implements it over an IndoorMap.
 */
package com.torreza.pc_indoormapoverlaylib;

import android.content.Context;
import android.graphics.RectF;
import android.view.View;

import java.util.List;

/**
 * The map that Manager draws on.
 */
public interface IMap
{
    interface OnLongPressListener
    {
        /**
         * Both gesture listeners receive a MapPoint, a map coordinate rather than screen pixels.
         */
        void onLongPress(Mathe.MapPoint coordinate);
    }

    interface OnShortClickListener
    {
        void onShortClick(Mathe.MapPoint coordinate);
    }

    interface CalloutListener
    {
        View createCalloutView(Context context, IMarker marker);
        void onCalloutClick(IMarker marker);
        void onSelectedMarker(IMarker marker);
        void onDeselectedMarker(IMarker marker);
    }

    interface OnCameraIdleListener
    {
        void onCameraIdle();
    }

    interface OnMarkersUpdatedListener
    {
        void onMarkersUpdated();
    }

    interface OnChangedUserTrackingModeListener
    {
        void onChangedUserTrackingMode(int userTrackingMode);
    }

    void setOnLongPressListener(OnLongPressListener listener);
    void setOnShortClickListener(OnShortClickListener listener);
    void setCalloutListener(CalloutListener listener);
    void setOnCameraIdleListener(OnCameraIdleListener listener);
    void setOnMarkersUpdatedListener(OnMarkersUpdatedListener listener);
    void setOnChangedUserTrackingModeListener(OnChangedUserTrackingModeListener listener);

    IPolygon addPolygon(IndoorPolygonOptions options, List<Utils.MyLineString> rings);
    IPolyline addPolyline(IndoorPolylineOptions options, List<Mathe.MapPoint> points, Mathe.MapRect bounds, int layer);
    /**
     * MapImplIndoor wraps the result in MarkerMyMarker, and its marker calls below accept only
     * such handles.
     */
    IMarker addMarker(int zOrder, Manager.Location location, Manager.PinInfo pinInfo, String title, String subtitle,
                      boolean alwaysVisible, float minZoomLevel, float maxZoomLevel, boolean immediately, int type);
    IArrows addArrows(int zOrder, List<Mathe.MapPoint> points);

    void selectMarker(IMarker marker);
    void deselectMarker(IMarker marker);
    /**
     * Fills rect for the marker and reports success in the return value; in MapImplIndoor both
     * come straight from IndoorMap.
     */
    boolean getRect(IMarker marker, RectF rect);

    /**
     * MapImplIndoor answers false here and leaves getReadyToCalcRect and both updateVisibility
     * calls empty.
     */
    boolean isOverlayMode();
    void getReadyToCalcRect();
    void updateVisibility(IPolygon polygon);
    void updateVisibility(IPolyline polyline);
    float getZoom();

    void setMapBounds(Mathe.MapRect rect);
    void onUserLocation(Manager.Location location, float bearing);
    int getUserTrackingMode();
    void setUserTrackingMode(int mode);

    void setCameraPosition(IndoorCameraPosition position, boolean animated);
    IndoorCameraPosition getCameraPosition();
    void setVisibleMapRect(Mathe.MapRect rect, boolean animated);
}
