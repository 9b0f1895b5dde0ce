// Stand-in for the two web services the app calls: AccuWeather's API (api.accuweather.com, HTTPS
// on 127.0.0.1:443, certificate stubs/stub.p12) and geoPlugin (www.geoplugin.net, HTTP on
// 127.0.0.1:80). It answers from a plain-text table (see stubs/table.txt), read again on each
// request. Run from the project's root: java stubs/WeatherStub.java <table>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Unlike the real services, geoPlugin answers carry only the two coordinate fields, and a
 * geoposition search returns only the Key of the nearest table row. The apikey and every query
 * parameter but q are ignored.
 */
public class WeatherStub {
    static Path table;

    public static void main(String[] args) throws Exception {
        table = Path.of(args[0]);
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream("stubs/stub.p12"), password);
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        for (HttpServer server : List.of(https, http)) {
            server.createContext("/", WeatherStub::answer);
            server.start();
        }
    }

    static void answer(HttpExchange exchange) throws IOException {
        List<String[]> rows = Files.readAllLines(table).stream()
                .filter(line -> !line.isBlank() && !line.startsWith("#"))
                .map(line -> line.trim().split("\\s+", 6)).toList();
        String path = exchange.getRequestURI().getPath();
        String body = null;
        if (path.equals("/json.gp")) {
            String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
            for (String[] row : rows) {
                if (row[0].equals("ip") && row[1].equals(ip)) {
                    body = "{\"geoplugin_latitude\":\"" + row[2] + "\",\"geoplugin_longitude\":\""
                            + row[3] + "\"}";
                }
            }
        } else if (path.equals("/locations/v1/cities/geoposition/search.json")) {
            String q = "";
            for (String parameter : exchange.getRequestURI().getQuery().split("&")) {
                if (parameter.startsWith("q=")) {
                    q = parameter.substring(2);
                }
            }
            String[] position = q.split(",");
            double lat = Double.parseDouble(position[0]);
            double lon = Double.parseDouble(position[1]);
            double nearest = Double.MAX_VALUE;
            for (String[] row : rows) {
                double distance = row[0].equals("ip") ? Double.MAX_VALUE : Math.hypot(
                        Double.parseDouble(row[1]) - lat,
                        (Double.parseDouble(row[2]) - lon) * Math.cos(Math.toRadians(lat)));
                if (distance < nearest) {
                    nearest = distance;
                    body = "{\"Key\":\"" + row[0] + "\"}";
                }
            }
        } else if (path.startsWith("/currentconditions/v1/") && path.endsWith(".json")) {
            String key = path.substring("/currentconditions/v1/".length(), path.length() - 5);
            StringJoiner entries = new StringJoiner(",", "[", "]");
            for (String[] row : rows) {
                if (row[0].equals(key)) {
                    double celsius = Double.parseDouble(row[4]);
                    entries.add(String.format(Locale.ROOT, "{\"WeatherText\":\"%s\",\"WeatherIcon\":%s,"
                            + "\"RealFeelTemperature\":{\"Metric\":{\"Value\":%s,\"Unit\":\"C\"},"
                            + "\"Imperial\":{\"Value\":%s,\"Unit\":\"F\"}}}", row[5], row[3],
                            celsius, Math.round(celsius * 18 + 320) / 10.0));
                }
            }
            // Each matching table row becomes its own entry, so one key can yield several, where
            // the real current conditions call returns a single entry.
            body = entries.length() > 2 ? entries.toString() : null;
        }
        byte[] bytes = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
