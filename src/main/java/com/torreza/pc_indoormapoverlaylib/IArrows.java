/*
 * Handle to a route's arrows; remove takes them off the map.
 */
package com.torreza.pc_indoormapoverlaylib;

public interface IArrows
{
    void remove();
}
