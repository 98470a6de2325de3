package com.torreza.pc_indoormapoverlaylib;

/**
 * A pin, icon or label on the map; its z order lives in its annotation object.
 */
class Marker implements Comparable<Marker>
{
    final IndoorMap m_map;
    final IMarker.MyAnnotationObj m_annotationObject = new IMarker.MyAnnotationObj();
    final Manager.PinInfo m_pinInfo;
    final String m_title;
    final String m_subtitle;

    /**
     * location is copied (see below); pinInfo and the strings are kept as given.
     */
    Marker(IndoorMap map, int zOrder, Manager.Location location, Manager.PinInfo pinInfo, String title, String subtitle,
           boolean alwaysVisible, float minZoomLevel, float maxZoomLevel, int type)
    {
        m_map = map;
        m_pinInfo = pinInfo;
        m_title = title;
        m_subtitle = subtitle;
        // A copy, so that moving the marker leaves the caller's location as it was.
        m_annotationObject.m_location = new Manager.Location(location);
        m_annotationObject.m_type = type;
        m_annotationObject.m_minZoomLevel = minZoomLevel;
        m_annotationObject.m_maxZoomLevel = maxZoomLevel;
        m_annotationObject.m_isAlwaysVisible = alwaysVisible;
        m_annotationObject.m_zOrder = zOrder;
    }

    /**
     * Shifts the z order in place; compareTo and IMarkerComparator see the change at once.
     */
    void deltaZIndex(int delta)
    {
        m_annotationObject.m_zOrder += delta;
    }

    @Override
    public int compareTo(Marker rhs)
    {
        // Integer.compare cannot overflow, unlike a difference; equal z orders give 0 even for
        // different markers.
        return Integer.compare(m_annotationObject.m_zOrder, rhs.m_annotationObject.m_zOrder);
    }
}
