// Stands in for the place hints web service that Autocomplete asks (autocomplete/json and details/json): an HTTP
// server on 127.0.0.1 with an ephemeral port that answers from the addresses it holds.
package standin.places;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PlacesService {

    private static class Place {
        String id, street, city, state, cc, zip;

        String description() {
            return street + ", " + city + ", " + cc;
        }
    }

    private final HttpServer server;
    private final List<Place> places = new ArrayList<>();

    private PlacesService() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only input and placeid are read; a key is ignored here, while the real service answers
        // REQUEST_DENIED without one.
        server.createContext("/autocomplete/json", exchange -> answer(exchange, autocomplete(query(exchange).get("input"))));
        server.createContext("/details/json", exchange -> answer(exchange, details(query(exchange).get("placeid"))));
    }

    public static PlacesService start() throws IOException {
        PlacesService service = new PlacesService();
        service.server.start();
        return service;
    }

    public void stop() {
        server.stop(0);
    }

    /** Address of the service, for Autocomplete.URI_PLACES. */
    public String uri() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Adds an address that hints can find; returns its place id. */
    public synchronized String addPlace(String street, String city, String state, String cc, String zip) {
        Place p = new Place();
        p.id = "place" + (places.size() + 1);
        p.street = street;
        p.city = city;
        p.state = state;
        p.cc = cc;
        p.zip = zip;
        places.add(p);
        return p.id;
    }

    /** Places whose description holds every word of the input, any case. */
    private synchronized String autocomplete(String input) {
        StringBuilder b = new StringBuilder("{\"predictions\":[");
        // A missing input matches every place with status OK here; the real service answers
        // INVALID_REQUEST.
        String[] words = input == null ? new String[0] : input.toLowerCase(Locale.ROOT).trim().split("\\s+");
        int n = 0;
        for (Place p : places) {
            String d = p.description().toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String w : words) all &= d.contains(w);
            if (!all) continue;
            b.append(n++ == 0 ? "" : ",").append("{\"description\":").append(json(p.description()))
                    .append(",\"place_id\":").append(json(p.id)).append('}');
        }
        return b.append("],\"status\":\"").append(n == 0 ? "ZERO_RESULTS" : "OK").append("\"}").toString();
    }

    private synchronized String details(String id) {
        for (Place p : places) {
            if (!p.id.equals(id)) continue;
            // Only address_components and adr_address are given; a real details result also
            // carries fields such as formatted_address and geometry.
            return "{\"result\":{\"address_components\":["
                    + component(p.street, p.street, "route") + "," + component(p.city, p.city, "locality") + ","
                    + component(p.state, p.state, "administrative_area_level_1") + "," + component(p.cc, p.cc, "country") + ","
                    + component(p.zip, p.zip, "postal_code") + "],"
                    + "\"adr_address\":" + json("<span class=\"street-address\">" + p.street + "</span>, <span class=\"postal-code\">"
                    + p.zip + "</span> <span class=\"locality\">" + p.city + "</span>") + "},\"status\":\"OK\"}";
        }
        return "{\"status\":\"NOT_FOUND\"}";
    }

    private static String component(String longName, String shortName, String type) {
        // Both names are the same here; the real service gives a country's code as short_name and
        // its full name as long_name.
        return "{\"long_name\":" + json(longName) + ",\"short_name\":" + json(shortName) + ",\"types\":[\"" + type + "\"]}";
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> q = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null)
            for (String kv : raw.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return q;
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String json(String s) {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
