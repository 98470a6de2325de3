/*
 * Exposes a Marker as an IMarker; visibility, removal and repositioning all go through the
 * IndoorMap the marker was made on.
 */
package com.torreza.pc_indoormapoverlaylib;

/**
 * The IMarker of a Marker.
 */
class MarkerMyMarker implements IMarker
{
    final Marker m_marker;

    MarkerMyMarker(Marker marker)
    {
        m_marker = marker;
    }

    @Override
    public MyAnnotationObj getAnnotationObject()
    {
        return m_marker.m_annotationObject;
    }

    @Override
    public void setVisible(boolean visible)
    {
        m_marker.m_map.setMarkerVisible(m_marker, visible);
    }

    @Override
    public void remove()
    {
        m_marker.m_map.removeAnnotation(m_marker);
    }

    @Override
    public void setPosition(Mathe.MapPoint position)
    {
        // A fresh point, so later changes to the caller's position leave the marker where it is;
        // redrawAnnotations then moves its view.
        m_marker.m_annotationObject.m_location.m_coord3D.m_coordinate = new Mathe.MapPoint(position.x, position.y);
        m_marker.m_map.redrawAnnotations();
    }
}
