/*
 * Hosts the indoor map for an example run. onCreate places a MapFragment in a plain FrameLayout.
 * onStart wraps the fragment's map, builds a Manager using the VenueDelegate, and waits for the
 * first layout before initialize starts loading the venue asynchronously from the classpath. Its
 * callback fits the camera, shows level 0 and sets m_initialized, which ExampleLauncher polls.
 * VenueDelegate answers the Manager's styling questions per map layer and properties, and records
 * loaded levels, long presses and short clicks for later inspection.
 */
package com.torreza.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.torreza.pc_indoormapoverlaylib.AbstractFile;
import com.torreza.pc_indoormapoverlaylib.AbstractFolder;
import com.torreza.pc_indoormapoverlaylib.FeatureOptions;
import com.torreza.pc_indoormapoverlaylib.IMap;
import com.torreza.pc_indoormapoverlaylib.IconOptions;
import com.torreza.pc_indoormapoverlaylib.IndoorPolygonOptions;
import com.torreza.pc_indoormapoverlaylib.IndoorPolylineOptions;
import com.torreza.pc_indoormapoverlaylib.Manager;
import com.torreza.pc_indoormapoverlaylib.MapFragment;
import com.torreza.pc_indoormapoverlaylib.MapImplIndoor;
import com.torreza.pc_indoormapoverlaylib.Mathe;
import com.torreza.pc_indoormapoverlaylib.TextOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * An app's part: a MapFragment, a Manager over it, a Delegate and the venue folder; once
 * initialized, the camera on the venue and level 0 shown.
 */
public class ExampleActivity extends Activity
{
    public MapFragment m_fragment;
    public IMap m_map;
    /**
     * Also marks that onStart has already done its setup.
     */
    public Manager m_manager;
    public final VenueDelegate m_delegate = new VenueDelegate();
    /**
     * Becomes true only inside the initialization callback; ExampleLauncher.Settle_ checks it
     * between looper runs.
     */
    public boolean m_initialized;

    /**
     * Stores what it is told instead of acting on it, so a caller can check afterwards which
     * levels loaded and what was pressed or clicked.
     */
    public static class VenueDelegate implements Manager.Delegate
    {
        public final List<Integer> m_levelsLoaded = new ArrayList<>();
        public Manager.Location m_longPress;
        public Mathe.MapPoint m_shortClick;

        @Override
        public void onLevelLoaded(int ordinal)
        {
            m_levelsLoaded.add(ordinal);
        }

        @Override
        public FeatureOptions getFeatureOptions(String mapLayer, JSONObject props)
        {
            // Only Units that are not walkways count as rooms. The second value is 2 for rooms, 1
            // for other Units and 0 for every other layer, so a walkway Unit gives (false, 1).
            boolean room = mapLayer.equals("Units") && !props.optString("CATEGORY").equals("walkway");
            return new FeatureOptions(room, room ? 2 : mapLayer.equals("Units") ? 1 : 0);
        }

        @Override
        public IndoorPolylineOptions getPolylineOptions(String mapLayer, JSONObject props)
        {
            // Every layer's lines get the same dark grey stroke of width 2, whatever their
            // properties.
            return new IndoorPolylineOptions().color(Color.DKGRAY).width(2);
        }

        @Override
        public IndoorPolygonOptions getPolygonOptions(String mapLayer, JSONObject props)
        {
            // Outside Units, only Levels get a polygon style (a light grey fill); every other
            // layer gets null.
            if (!mapLayer.equals("Units"))
                return mapLayer.equals("Levels") ? new IndoorPolygonOptions().fillColor(Color.LTGRAY) : null;
            int fill;
            // A missing CATEGORY reads as an empty string through optString and so takes the green
            // default.
            switch (props.optString("CATEGORY"))
            {
                case "restaurant": fill = Color.YELLOW; break;
                case "shop": fill = Color.CYAN; break;
                case "walkway": fill = Color.WHITE; break;
                default: fill = Color.GREEN; break;
            }
            return new IndoorPolygonOptions().fillColor(fill).strokeColor(Color.GRAY).strokeWidth(1);
        }

        @Override
        public TextOptions getTextOptions(String mapLayer, JSONObject props)
        {
            // In TextOptions' constructor order this is: size 14, black text, background 0
            // (transparent), zoom 17 to 22, padding 2 each way, priority 1 and no typeface.
            return new TextOptions(14, Color.BLACK, 0, 17, 22, 2, 2, 1, null);
        }

        @Override
        public IconOptions getIconOptions(String mapLayer, JSONObject props)
        {
            // Only Points get an icon, a 16 by 16 magenta square made by Solid_; other layers get
            // null.
            return mapLayer.equals("Points") ? new IconOptions(Solid_(16, 16, Color.MAGENTA), 5, 15, 22) : null;
        }

        @Override
        public void onLongPress(Manager.Location coordinate)
        {
            m_longPress = coordinate;
        }

        @Override
        public void onShortClick(Mathe.MapPoint coordinate)
        {
            m_shortClick = coordinate;
        }

        @Override
        public boolean isPointInsideVenue(Manager.Location location, boolean isDest, boolean presumablyInside)
        {
            // Hands back the library's own presumption unchanged, whatever the location or whether
            // it is a destination.
            return presumablyInside;
        }

        @Override
        public String elevatorNameForFeatures(List<Manager.FeatureParams> info)
        {
            // Names the elevator after the first feature's NAME, so info must hold at least one
            // entry.
            return info.get(0).m_props.optString("NAME");
        }

        /**
         * A solid square pin standing above its point; the user's location (colour 0) is blue.
         */
        @Override
        public Manager.PinInfo getPinInfo(int color)
        {
            return new Manager.PinInfo(Solid_(20, 20, 0 == color ? Color.BLUE : color), 0, -10, 10, 0);
        }
    }

    /**
     * A bitmap filled with a single colour; for example, Solid_(16, 16, Color.MAGENTA) is the
     * Points icon.
     */
    static Bitmap Solid_(int w, int h, int color)
    {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * The venue directory, read as files.
     */
    static class DirFolder extends AbstractFolder
    {
        private final File m_dir;

        DirFolder(File dir)
        {
            m_dir = dir;
        }

        @Override
        public AbstractFile[] listFiles()
        {
            File[] files = m_dir.listFiles();
            AbstractFile[] ret = new AbstractFile[files.length];
            // Each entry is rebuilt through file(name), so listed files behave exactly like files
            // looked up by name in m_dir.
            for (int i = 0; i < files.length; ++i)
                ret[i] = file(files[i].getName());
            return ret;
        }

        @Override
        public AbstractFile file(final String name)
        {
            // The AbstractFile keeps only the name, and the file is opened on each getInputStream
            // call, so every call gives a fresh stream for the caller to close.
            return new AbstractFile()
            {
                @Override
                public String getName()
                {
                    return name;
                }

                @Override
                public InputStream getInputStream()
                {
                    try
                    {
                        // A missing file gives null instead of an exception, because
                        // FileNotFoundException is an IOException.
                        return new FileInputStream(new File(m_dir, name));
                    } catch (IOException ex)
                    {
                        return null;
                    }
                }
            };
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        // The id lets the transaction below add the fragment into this container.
        root.setId(1);
        setContentView(root);
        m_fragment = new MapFragment();
        // commit only schedules the transaction, so the fragment's map is used later, in onStart,
        // not here.
        getFragmentManager().beginTransaction().add(1, m_fragment).commit();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // When the Activity is started again, for example after onStop, this return keeps a second
        // Manager from being built.
        if (null != m_manager)
            return;
        m_map = new MapImplIndoor(m_fragment.getMap());
        m_manager = new Manager(m_map);
        m_manager.m_delegate = m_delegate;
        // the venue is put on screen once the map has its size
        m_fragment.getMap().addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob)
            {
                // The listener removes itself first, so initialize runs once however many layout
                // changes follow.
                v.removeOnLayoutChangeListener(this);
                initialize();
            }
        });
    }

    public void initialize()
    {
        // Property keys per layer, passed to initializeAsync as titles: Units list NAME then
        // CATEGORY, and Points list NAME.
        Map<String, String[]> titles = new HashMap<>();
        titles.put("Units", new String[] {"NAME", "CATEGORY"});
        titles.put("Points", new String[] {"NAME"});
        // The venue is read from the /venue classpath resource as a directory on disk.
        File dir = new File(getClass().getResource("/venue").getPath());
        m_manager.initializeAsync(new DirFolder(dir), titles, 0, new Manager.InitializationCallback()
        {
            @Override
            public void onIndoorMapManagerInitialized()
            {
                // The camera is fitted and level 0 shown before the flag is set, so anyone who
                // sees m_initialized finds the level already on screen.
                m_map.setVisibleMapRect(m_manager.getMapBounds(), false);
                m_manager.showOrdinal(0);
                m_initialized = true;
            }
        });
    }
}
