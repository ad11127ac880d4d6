// Stand-in for the current-weather web service that WeatherTask asks (the public service is not
// reachable here). It answers a GET with "lat" and "lon" by the reading of the station nearest to
// that position in stations.csv (lat, lon, temperature °C, humidity %, pressure hPa), in the
// service's XML form with metric units, and with 400 when lat or lon is missing.
// Start: java stubs/weather/WeatherServer.java [port] [stations.csv]   (default 8089)
package weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeatherServer {
    private final List<String> stations;
    private final HttpServer server;

    public WeatherServer(int port, Path csv) throws IOException {
        stations = Files.readAllLines(csv);
        stations.remove(0); // header
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        byte[] body;
        int status = 200;
        try {
            String[] station = nearest(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")));
            body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><current>"
                    + "<temperature value=\"" + station[2] + "\" unit=\"metric\"/>"
                    + "<humidity value=\"" + station[3] + "\" unit=\"%\"/>"
                    + "<pressure value=\"" + station[4] + "\" unit=\"hPa\"/></current>")
                    .getBytes(StandardCharsets.UTF_8);
        } catch (NullPointerException | NumberFormatException e) {
            status = 400;
            body = "lat and lon are required".getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The station with the smallest great-circle angle to the position. */
    private String[] nearest(double lat, double lon) {
        String[] best = null;
        double bestAngle = Double.MAX_VALUE;
        for (String line : stations) {
            String[] station = line.split(",");
            double sLat = Math.toRadians(Double.parseDouble(station[0]));
            double sLon = Math.toRadians(Double.parseDouble(station[1]));
            double cos = Math.sin(Math.toRadians(lat)) * Math.sin(sLat)
                    + Math.cos(Math.toRadians(lat)) * Math.cos(sLat) * Math.cos(Math.toRadians(lon) - sLon);
            double angle = Math.acos(Math.max(-1, Math.min(1, cos)));
            if (angle < bestAngle) {
                bestAngle = angle;
                best = station;
            }
        }
        return best;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path csv = args.length > 1 ? Paths.get(args[1]) : Paths.get("stubs", "weather", "stations.csv");
        new WeatherServer(port, csv);
        System.out.println("Weather service stand-in on http://127.0.0.1:" + port + "/");
    }
}
