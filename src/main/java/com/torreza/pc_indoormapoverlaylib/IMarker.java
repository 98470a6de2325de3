/*
 * Handle to one marker. Its annotation object holds the marker's location, type, zoom range,
 * always-visible flag and z order, and IMarkerComparator orders handles by that z order.
 */
package com.torreza.pc_indoormapoverlaylib;

import java.util.Comparator;

public interface IMarker
{
    MyAnnotationObj getAnnotationObject();
    void setVisible(boolean visible);
    void remove();
    void setPosition(Mathe.MapPoint position);

    /**
     * Ascending z order: later markers win overlaps.
     */
    Comparator<IMarker> IMarkerComparator = new Comparator<IMarker>()
    {
        @Override
        public int compare(IMarker m1, IMarker m2)
        {
            return Integer.compare(m1.getAnnotationObject().m_zOrder, m2.getAnnotationObject().m_zOrder);
        }
    };

    /**
     * Public and mutable: MarkerMyMarker returns the Marker's own object, so changes made here
     * reach that marker.
     */
    class MyAnnotationObj
    {
        public Manager.Location m_location;
        public int m_type;
        public float m_minZoomLevel;
        public float m_maxZoomLevel;
        public boolean m_isAlwaysVisible;
        public int m_zOrder;
    }
}
