/*
 * Handle to a polyline on the map; remove takes it off.
 */
package com.torreza.pc_indoormapoverlaylib;

public interface IPolyline
{
    void remove();
}
