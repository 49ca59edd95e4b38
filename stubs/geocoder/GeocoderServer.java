package geocoder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Stand-in for the maps geocoding web service, which these machines cannot reach. It serves the
 * geocode path on a free loopback port and answers "latlng=LAT,LNG" with status OK and one result
 * whose address and location are the coordinates given; any other query gets INVALID_REQUEST.
 */
public class GeocoderServer {
    public static final String PATH = "/maps/api/geocode/json";
    private final HttpServer server;

    public GeocoderServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, this::answer);
        server.start();
    }

    /** The address base up to the "?", to be given to the plug-in's setting. */
    public String baseUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String body = "{\"status\":\"INVALID_REQUEST\",\"results\":[]}";
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("latlng=")) {
                try {
                    String[] latLng = pair.substring(7).split(",");
                    double lat = Double.parseDouble(latLng[0]);
                    double lng = Double.parseDouble(latLng[1]);
                    body = String.format(Locale.US, "{\"status\":\"OK\",\"results\":[{\"formatted_address\":\"%f, %f\","
                            + "\"geometry\":{\"location\":{\"lat\":%f,\"lng\":%f}}}]}", lat, lng, lat, lng);
                } catch (RuntimeException e) {
                    // not two numbers: the request stays invalid
                }
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
