/*
 * Fragment that builds a fresh IndoorMap, scaled by the screen density, each time its view is
 * created, and returns that map as the view.
 */
package com.torreza.pc_indoormapoverlaylib;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows an IndoorMap; an app hands new MapImplIndoor(getMap()) to a Manager.
 */
public class MapFragment extends Fragment
{
    private IndoorMap m_map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        m_map = new IndoorMap(getActivity(), getResources().getDisplayMetrics().density);
        m_map.addEval();
        return m_map;
    }

    /**
     * Null until onCreateView has run.
     */
    public IndoorMap getMap()
    {
        return m_map;
    }
}
