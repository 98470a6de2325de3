package com.torreza.pc_indoormapoverlaylib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Indoor routes over the venue's Routes.json: route points with their levels, and the links
 * between them with their lengths in metres. A link whose "skip" lists the nav index is left out.
 */
class Navigation
{
    private final Mathe.MapPoint[] m_points;
    private final int[] m_ordinals;
    private final int[][] m_linkTo;
    private final double[][] m_linkLength;

    Navigation(JSONObject routes, int navIndex)
    {
        JSONArray coords = routes.optJSONArray("coordinates");
        int n = coords.length();
        m_points = new Mathe.MapPoint[n];
        m_ordinals = new int[n];
        // Points outside every level range keep the invalid level, so endPoints never matches them
        // to a location's level.
        Arrays.fill(m_ordinals, Manager.kPC_IndoorMapInvalidLevel);
        for (int i = 0; i < n; ++i)
        {
            m_points[i] = new Mathe.MapPoint(0);
            Utils.ReadCoord(coords.optJSONArray(i), m_points[i]);
        }

        JSONObject levels = routes.optJSONObject("level_coords");
        for (Iterator<String> it = levels.keys(); it.hasNext(); )
        {
            String key = it.next();
            JSONArray range = levels.optJSONArray(key);
            int first = range.optInt(0);
            // Each key is a level as an integer string and holds [first, count]. For example, "2":
            // [10, 5] puts points 10 to 14 on level 2. A key that is not an integer makes parseInt
            // throw.
            Arrays.fill(m_ordinals, first, first + range.optInt(1), Integer.parseInt(key));
        }

        JSONArray links = routes.optJSONArray("links");
        m_linkTo = new int[n][];
        m_linkLength = new double[n][];
        for (int i = 0; i < n; ++i)
        {
            JSONArray arr = links.optJSONArray(i);
            // A missing or null entry gives the point no outgoing links.
            int m = null == arr ? 0 : arr.length();
            List<JSONObject> kept = new ArrayList<>(m);
            for (int j = 0; j < m; ++j)
            {
                JSONObject link = arr.optJSONObject(j);
                // A link whose "skip" lists this nav index is dropped for this navigation only.
                if (!Skips_(link.optJSONArray("skip"), navIndex))
                    kept.add(link);
            }
            m_linkTo[i] = new int[kept.size()];
            m_linkLength[i] = new double[kept.size()];
            for (int j = 0; j < kept.size(); ++j)
            {
                // Links are directed, from point i to the point in "i", so a two-way link must
                // appear under both points.
                m_linkTo[i][j] = kept.get(j).optInt("i");
                m_linkLength[i][j] = kept.get(j).optDouble("d");
            }
        }
    }

    private static boolean Skips_(JSONArray skip, int navIndex)
    {
        if (null != skip)
            for (int k = 0; k < skip.length(); ++k)
                if (skip.optInt(k) == navIndex)
                    return true;
        return false;
    }

    /**
     * Ground metres between two map points: a map metre is cos(latitude) ground metres.
     */
    private static double Dist_(Mathe.MapPoint p1, Mathe.MapPoint p2)
    {
        // Uses the latitude of the midpoint. At 60° latitude, 100 map metres come out as 50 ground
        // metres.
        double lat = Mathe.LatLngFromMapPoint(new Mathe.MapPoint((p1.x + p2.x) / 2, (p1.y + p2.y) / 2)).latitude;
        return Math.hypot(p1.x - p2.x, p1.y - p2.y) * Math.cos(Math.toRadians(lat));
    }

    /**
     * The route points a location starts or ends at: its feature's route points on its level
     * (all of them when none is there), else the route point nearest to it on its level.
     */
    private List<Integer> endPoints(Manager manager, Manager.Location loc)
    {
        Coordinate3D c = loc.m_coord3D;
        Set<Integer> set = manager.getNavPoints(loc);
        List<Integer> ret = new ArrayList<>();
        if (null != set)
        {
            for (Integer i : set)
                if (m_ordinals[i] == c.m_ordinal)
                    ret.add(i);
            // When the feature has no route point on the location's level, all of its route points
            // are used, whatever their level.
            if (ret.isEmpty())
                ret.addAll(set);
            return ret;
        }
        // A linear scan over the location's level. The list is empty when that level has no route
        // point.
        int best = -1;
        for (int i = 0; i < m_points.length; ++i)
            if (m_ordinals[i] == c.m_ordinal && (best < 0 || Dist_(m_points[i], c.m_coordinate) < Dist_(m_points[best], c.m_coordinate)))
                best = i;
        if (best >= 0)
            ret.add(best);
        return ret;
    }

    /**
     * The shortest path (Dijkstra by link length, plus the walks between each end and its route
     * point), the start's coordinate first and the end's last. len[0] gets its length in metres
     * and stays as it was when there is none; then null comes back.
     */
    List<Coordinate3D> getPath(Manager manager, Manager.Location from, Manager.Location to, double[] len,
                               List<Manager.IndoorMapStep> steps)
    {
        int n = m_points.length;
        double[] dist = new double[n];
        int[] prev = new int[n];
        Arrays.fill(dist, Double.POSITIVE_INFINITY);
        Arrays.fill(prev, -1);
        // entries are {distance, point}; a point may stand in it again with a shorter distance
        PriorityQueue<double[]> queue = new PriorityQueue<>(11, new Comparator<double[]>()
        {
            @Override
            public int compare(double[] e1, double[] e2)
            {
                return Double.compare(e1[0], e2[0]);
            }
        });
        for (Integer i : endPoints(manager, from))
        {
            // All start points go in at once, each seeded with the walk from the start coordinate,
            // so the search picks the best of them.
            dist[i] = Dist_(from.m_coord3D.m_coordinate, m_points[i]);
            queue.add(new double[] {dist[i], i});
        }
        boolean[] done = new boolean[n];
        while (!queue.isEmpty())
        {
            int i = (int)queue.poll()[1];
            // Skips stale queue entries left behind when a shorter distance was queued later. This
            // relies on link lengths never being negative.
            if (done[i])
                continue;
            done[i] = true;
            for (int j = 0; j < m_linkTo[i].length; ++j)
            {
                int k = m_linkTo[i][j];
                double d = dist[i] + m_linkLength[i][j];
                if (d < dist[k])
                {
                    dist[k] = d;
                    prev[k] = i;
                    queue.add(new double[] {d, k});
                }
            }
        }

        int end = -1;
        double best = Double.POSITIVE_INFINITY;
        for (Integer i : endPoints(manager, to))
        {
            // Unreachable points keep an infinite distance and never beat best, so end stays -1
            // when no end point can be reached.
            double d = dist[i] + Dist_(m_points[i], to.m_coord3D.m_coordinate);
            if (d < best)
            {
                best = d;
                end = i;
            }
        }
        // Returns before touching len or steps.
        if (end < 0)
            return null;
        len[0] = best;

        List<Integer> indices = new ArrayList<>();
        // The prev chain stops at a start point, whose prev is -1.
        for (int i = end; i >= 0; i = prev[i])
            indices.add(i);
        Collections.reverse(indices);

        List<Coordinate3D> path = new ArrayList<>();
        List<Integer> waypoints = new ArrayList<>(); // the route point at each place of the path, -1 at the ends
        path.add(new Coordinate3D(from.m_coord3D));
        waypoints.add(-1);
        for (Integer i : indices)
        {
            path.add(new Coordinate3D(new Mathe.MapPoint(m_points[i].x, m_points[i].y), m_ordinals[i]));
            waypoints.add(i);
        }
        path.add(new Coordinate3D(to.m_coord3D));
        waypoints.add(-1);

        // one step per run of the path on one level
        List<Mathe.MapPoint> run = null;
        for (int k = 0; k < path.size(); ++k)
        {
            Coordinate3D c = path.get(k);
            // A new step starts at the first coordinate and wherever the level changes. The
            // coordinate at the change opens the new run and is not added to the old one.
            if (null == run || c.m_ordinal != path.get(k - 1).m_ordinal)
            {
                String instructions = "";
                if (null != run)
                {
                    int waypoint = waypoints.get(k);
                    // The first step has no instruction. Later steps take one for the route point
                    // where the level changes, or for the destination feature when the change
                    // comes at the end coordinate (waypoint -1).
                    instructions = waypoint >= 0 ? manager.instructionForOrdinalAndWaypoint(c.m_ordinal, waypoint)
                            : manager.instructionForOrdinalAndFeatureIndex(c.m_ordinal, to.m_featureIndex);
                }
                run = new ArrayList<>();
                steps.add(new Manager.IndoorMapStep(instructions, run, c.m_ordinal));
            }
            run.add(c.m_coordinate);
        }
        return path;
    }
}
