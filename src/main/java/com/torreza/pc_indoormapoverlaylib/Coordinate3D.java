/*
 * Pairs a map point with a level ordinal. The copy constructor gives the copy its own MapPoint, so
 * moving one leaves the other alone, while set stores the given point itself.
 */
package com.torreza.pc_indoormapoverlaylib;

/**
 * A map point on a level, given by its ordinal.
 */
public class Coordinate3D
{
    public Mathe.MapPoint m_coordinate;
    public int m_ordinal;

    public Coordinate3D(Mathe.MapPoint coordinate, int ordinal)
    {
        set(coordinate, ordinal);
    }

    public Coordinate3D(Coordinate3D rhs)
    {
        Mathe.MapPoint c = rhs.m_coordinate;
        set(null == c ? null : new Mathe.MapPoint(c.x, c.y), rhs.m_ordinal);
    }

    public Coordinate3D(int ordinal)
    {
        set(new Mathe.MapPoint(0), ordinal);
    }

    public void set(Mathe.MapPoint coordinate, int ordinal)
    {
        m_coordinate = coordinate;
        m_ordinal = ordinal;
    }
}
