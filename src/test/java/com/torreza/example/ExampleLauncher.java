/*
 * Runs ExampleActivity under Robolectric with native graphics and prints what it shows. Launch_
 * builds and starts the Activity, then Settle_ drains the main looper repeatedly until
 * initialization is reported. The run test then prints the level ordinals, the level shown, and
 * each feature on level 0 with the markers it has.
 */
package com.torreza.example;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torreza.pc_indoormapoverlaylib.IMarker;
import com.torreza.pc_indoormapoverlaylib.Manager;
import com.torreza.pc_indoormapoverlaylib.Utils;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs the example under Robolectric and prints what it shows:
 * mvn -q test -Dtest=ExampleLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleLauncher
{
    /**
     * Starts the Activity and lets it settle until the venue is loaded and level 0 shown.
     */
    public static ExampleActivity Launch_()
    {
        // setup() takes the Activity through create, start and resume, so by now onStart has
        // registered the layout listener.
        final ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        Settle_(() -> activity.m_initialized);
        return activity;
    }

    /**
     * Runs the main looper until done holds (background tasks post their results to it).
     */
    public static void Settle_(BooleanSupplier done)
    {
        // A 20-second deadline: if done never holds, the loop ends and the test fails.
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end)
        {
            // Runs every task now due on the main looper, including results posted from background
            // work.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
            {
                // One more idle runs anything posted by the step that made done true.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            try
            {
                // A short sleep gives background threads time to post their next results before
                // the looper is drained again.
                Thread.sleep(5);
            } catch (InterruptedException ex)
            {
                // An interrupt stops the waiting early and falls through to fail.
                break;
            }
        }
        fail("did not settle");
    }

    @Test
    public void run()
    {
        final Manager manager = Launch_().m_manager;
        System.out.println("Levels: " + manager.getLevelOrdinals() + ", shown: " + manager.getOrdinal());
        manager.enumerateFeatures(0, new Manager.EnumerateFeaturesCallback()
        {
            @Override
            public boolean onEnumeratingFeature(int featureIndex, String mapLayer, JSONObject props)
            {
                String line = "  " + mapLayer + " #" + featureIndex + " " + Utils.OptString(props, "NAME");
                // The true lookup is printed as the icon marker and the false one as the label
                // marker; either may be null.
                IMarker icon = manager.getMarker(featureIndex, true);
                IMarker label = manager.getMarker(featureIndex, false);
                System.out.println(line + (null != icon ? ", icon marker" : "") + (null != label ? ", label marker" : ""));
                return false;
            }
        });
    }
}
