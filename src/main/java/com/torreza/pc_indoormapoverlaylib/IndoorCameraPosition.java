/*
 * Immutable camera state passed to and returned from IMap: target latitude and longitude, zoom,
 * tilt and bearing.
 */
package com.torreza.pc_indoormapoverlaylib;

public class IndoorCameraPosition
{
    public final Mathe.IndoorLatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public IndoorCameraPosition(Mathe.IndoorLatLng target, float zoom, float tilt, float bearing)
    {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }
}
