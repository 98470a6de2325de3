/*
 * Handle to a polygon on the map; remove takes it off.
 */
package com.torreza.pc_indoormapoverlaylib;

public interface IPolygon
{
    void remove();
}
