/*
 * Holds whether a feature can be selected and its z index, both fixed once built.
 */
package com.torreza.pc_indoormapoverlaylib;

public class FeatureOptions
{
    final boolean m_selectable;
    final int m_zIndex;

    public FeatureOptions(boolean selectable, int zIndex)
    {
        m_selectable = selectable;
        m_zIndex = zIndex;
    }
}
