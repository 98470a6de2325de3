/*
 * A stand-in for the directions web service, for tries and tests on this machine: it answers
 * GET /maps/api/directions/json?origin=...&destination=...&mode=walking&key=... with a straight
 * walk from origin to destination (haversine distance, 4 km/h, one step). A place id it cannot
 * place answers NOT_FOUND, a request without a key REQUEST_DENIED.
 * Run alone: java stubs/DirectionsServer.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class DirectionsServer
{
    private static final double s_earthRadius = 6371000;

    public static void main(String[] args) throws IOException
    {
        start(Integer.parseInt(args[0]));
    }

    /**
     * Serves on 127.0.0.1 at the port (0 picks a free one), until stopped.
     */
    public static HttpServer start(int port) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/maps/api/directions/json", exchange -> {
            byte[] body = answer(exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static String answer(String query)
    {
        Map<String, String> params = new HashMap<>();
        for (String pair : null == query ? new String[0] : query.split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        // Any non-empty key is accepted here, whereas the real service answers REQUEST_DENIED for
        // a key it does not recognise.
        String key = params.get("key");
        if (null == key || key.isEmpty())
            return "{\"status\":\"REQUEST_DENIED\"}";
        // The mode parameter is never read, so every mode gets the same walking answer; the real
        // service routes by the mode asked for.
        double[] from = place(params.get("origin"));
        double[] to = place(params.get("destination"));
        if (null == from || null == to)
            return "{\"status\":\"NOT_FOUND\"}";

        double p1 = Math.toRadians(from[0]);
        double p2 = Math.toRadians(to[0]);
        double dp = p2 - p1;
        double dl = Math.toRadians(to[1] - from[1]);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        long distance = Math.round(2 * s_earthRadius * Math.asin(Math.sqrt(h)));
        long duration = Math.round(distance * 3.6 / 4);
        String points = encode(from, to).replace("\\", "\\\\");
        String values = String.format(Locale.US, "\"distance\":{\"value\":%d,\"text\":\"%d m\"},\"duration\":{\"value\":%d,\"text\":\"%d s\"}",
                distance, distance, duration, duration);
        return "{\"status\":\"OK\",\"routes\":[{\"legs\":[{" + values + ",\"steps\":[{" + values
                + ",\"html_instructions\":\"Walk to the destination\",\"polyline\":{\"points\":\"" + points + "\"}}]}]}]}";
    }

    /**
     * "lat,lng" as numbers; null for a place id, which this stand-in has no places to look up in,
     * or for anything else it cannot read.
     */
    private static double[] place(String s)
    {
        String[] parts = null == s ? new String[0] : s.split(",");
        try
        {
            return parts.length == 2 ? new double[] {Double.parseDouble(parts[0]), Double.parseDouble(parts[1])} : null;
        } catch (NumberFormatException ex)
        {
            return null;
        }
    }

    /**
     * The encoded-polyline format: each coordinate's delta in 1e-5 degrees, zig-zag signed, in
     * 5-bit groups with a continuation bit, offset by 63.
     */
    private static String encode(double[]... points)
    {
        StringBuilder sb = new StringBuilder();
        long[] last = new long[2];
        for (double[] p : points)
        {
            for (int k = 0; k < 2; ++k)
            {
                long v = Math.round(p[k] * 1e5);
                long delta = v - last[k];
                last[k] = v;
                long z = delta < 0 ? ~(delta << 1) : delta << 1;
                while (z >= 0x20)
                {
                    sb.append((char)((0x20 | (z & 0x1f)) + 63));
                    z >>= 5;
                }
                sb.append((char)(z + 63));
            }
        }
        return sb.toString();
    }
}
