/*
 * Fetches a walking route between two locations from the directions web service and turns it into
 * map points. getPath builds the request with Param_ for each end, reads the JSON reply and keeps
 * only the first route's first leg. It decodes each step's polyline with DecodePolyline_ into map
 * points on ordinal 0. Results reach the caller through the returned path and through the
 * durationLength array and steps list it fills. The network read blocks the calling thread.
 */
package com.torreza.pc_indoormapoverlaylib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Walking routes from the directions web service, at https://maps.googleapis.com unless the
 * system property indoormap.directionsUrl names another base.
 */
class GoogleNavigation
{
    /**
     * API key, URL-encoded into every request.
     */
    private final String m_key;

    GoogleNavigation(String key)
    {
        m_key = key;
    }

    private static String Param_(Manager.Location loc) throws IOException
    {
        // A place id wins over coordinates when both are set.
        if (null != loc.m_placeId)
            return URLEncoder.encode("place_id:" + loc.m_placeId, "UTF-8");
        Mathe.IndoorLatLng ll = Mathe.LatLngFromMapPoint(loc.m_coord3D.m_coordinate);
        // Locale.US keeps a dot as the decimal separator; seven decimals resolve about a
        // centimetre.
        return String.format(Locale.US, "%.7f,%.7f", ll.latitude, ll.longitude);
    }

    /**
     * Reads the encoded-polyline format: latitude and longitude deltas in 1e-5 degrees, each in
     * 5-bit groups with a continuation bit, offset by 63.
     */
    private static List<Mathe.MapPoint> DecodePolyline_(String s)
    {
        List<Mathe.MapPoint> ret = new ArrayList<>();
        int index = 0;
        int[] v = new int[2];
        // Each pass reads one latitude delta, then one longitude delta. v keeps running totals,
        // since each point is stored relative to the one before.
        while (index < s.length())
        {
            for (int k = 0; k < 2; ++k)
            {
                int result = 0;
                int shift = 0;
                int b;
                do
                {
                    b = s.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // A set low bit means negative. 'A' gives 2, so +1; '@' gives 1, so ~0 = -1. "A@"
                // therefore decodes to 0.00001, -0.00001 degrees.
                v[k] += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            Mathe.MapPoint p = new Mathe.MapPoint(0);
            Mathe.MapPointFromLatLng(new Mathe.IndoorLatLng(v[0] * 1e-5, v[1] * 1e-5), p);
            ret.add(p);
        }
        return ret;
    }

    /**
     * Runs on the route task's thread. durationLength gets the seconds and metres; on any failure
     * it stays as it was and null comes back.
     */
    List<Coordinate3D> getPath(Manager.Location from, Manager.Location to, int[] durationLength, List<Manager.IndoorMapStep> steps)
    {
        String base = System.getProperty("indoormap.directionsUrl", "https://maps.googleapis.com");
        try
        {
            URL url = new URL(base + "/maps/api/directions/json?origin=" + Param_(from) + "&destination=" + Param_(to)
                    + "&mode=walking&key=" + URLEncoder.encode(m_key, "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream())
            {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    body.write(buffer, 0, n);
            }
            finally
            {
                connection.disconnect();
            }
            JSONObject answer = new JSONObject(body.toString("UTF-8"));
            String status = answer.optString("status");
            if (!status.equals("OK"))
            {
                Utils.Log("Directions: " + status);
                return null;
            }
            // An empty routes or legs array makes getJSONObject throw JSONException, which is
            // caught below, so the result is null.
            JSONObject leg = answer.getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(0);
            List<Coordinate3D> path = new ArrayList<>();
            List<Manager.IndoorMapStep> legSteps = new ArrayList<>();
            JSONArray arr = leg.getJSONArray("steps");
            for (int i = 0; i < arr.length(); ++i)
            {
                JSONObject step = arr.getJSONObject(i);
                List<Mathe.MapPoint> points = DecodePolyline_(step.getJSONObject("polyline").getString("points"));
                legSteps.add(new Manager.IndoorMapStep(step.optString("html_instructions"), points, 0));
                for (Mathe.MapPoint p : points)
                    path.add(new Coordinate3D(p, 0));
            }
            // These writes come only after every step has parsed, which keeps the outputs
            // untouched when parsing fails.
            durationLength[0] = leg.getJSONObject("duration").getInt("value");
            durationLength[1] = leg.getJSONObject("distance").getInt("value");
            // Appended rather than replaced, so the caller's list keeps what it already held.
            steps.addAll(legSteps);
            return path;
        } catch (IOException | JSONException ex)
        {
            Utils.Log("Directions: " + ex.toString());
            return null;
        }
    }
}
