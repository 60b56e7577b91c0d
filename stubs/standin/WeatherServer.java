/*
 * Stand-in for the OpenWeatherMap service (api.openweathermap.org/data/2.5), which cannot be reached
 * here. It answers the four calls the weather library makes (weather?id=, forecast/daily?id=&cnt=,
 * find?type=accurate&lat=&lon=, find?type=like&q=) from stubs/cities.csv, temperatures in the units
 * asked for. The app reaches it as its HTTP proxy, so no project code names its address.
 */
package standin;

import com.sun.net.httpserver.*;

import java.io.IOException;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

/**
 * Answers the weather library's current, daily forecast and find requests as a loopback HTTP
 * proxy, building each reply from rows of stubs/cities.csv; unlike OpenWeatherMap, which rejects a
 * call without a valid appid key, it never checks that key.
 */
public class WeatherServer {

    private final List<String[]> cities = new ArrayList<>();
    private final HttpServer server;

    /** Starts on a free loopback port and becomes this JVM's HTTP proxy. */
    public WeatherServer() throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/cities.csv"))) {
            if (!line.startsWith("#")) cities.add(line.split(","));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty("http.proxyHost", server.getAddress().getAddress().getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = new HashMap<>();
        for (String pair : Objects.toString(exchange.getRequestURI().getRawQuery(), "").split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String path = exchange.getRequestURI().getPath(), units = q.getOrDefault("units", "");
        int status = 200;
        String body = "{'cod':'404','message':'city not found'}";
        if (path.endsWith("/find")) {
            List<String[]> found = new ArrayList<>();
            if ("like".equals(q.get("type"))) {
                cities.stream().filter(c -> c[1].toLowerCase(Locale.ROOT).contains(q.get("q").trim().toLowerCase(Locale.ROOT))).forEach(found::add);
            } else {
                double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("lon"));
                found.addAll(cities);
                found.sort(Comparator.comparingDouble(c -> Math.hypot(Double.parseDouble(c[3]) - lat, (Double.parseDouble(c[4]) - lon) * Math.cos(Math.toRadians(lat)))));
            }
            found = found.subList(0, Math.min(found.size(), Integer.parseInt(q.getOrDefault("cnt", "10"))));
            StringJoiner list = new StringJoiner(",");
            found.forEach(c -> list.add(current(c, units)));
            body = "{'message':'" + q.get("type") + "','cod':'200','count':" + found.size() + ",'list':[" + list + "]}";
        } else {
            String[] c = cities.stream().filter(city -> city[0].equals(q.get("id"))).findFirst().orElse(null);
            if (c != null && path.endsWith("/weather")) {
                body = current(c, units);
            } else if (c != null && path.endsWith("/forecast/daily")) {
                StringJoiner list = new StringJoiner(",");
                int cnt = Integer.parseInt(q.getOrDefault("cnt", "7"));
                for (int day = 0; day < cnt; day++) {
                    // Every day repeats the row's same values, each stamped at 12:00 UTC, whereas
                    // the real forecast differs from day to day.
                    list.add(String.format(Locale.ROOT, "{'dt':%d,'temp':{'day':%s,'min':%s,'max':%s,'night':%3$s,'eve':%2$s,'morn':%3$s},'pressure':%s,'humidity':%s,'weather':%s,'speed':%s,'deg':%s,'clouds':%s}",
                            today() + 43200 + day * 86400L, temp(c[9], units), temp(c[10], units), temp(c[11], units), c[13], c[12], weather(c), c[14], c[15], c[16]));
                }
                body = String.format("{'cod':'200','city':{'id':%s,'name':'%s','coord':{'lon':%s,'lat':%s},'country':'%s','population':0},'cnt':%s,'list':[%s]}",
                        c[0], c[1], c[4], c[3], c[2], cnt, list);
            } else {
                status = 404;
            }
        }
        byte[] bytes = body.replace('\'', '"').getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** A temperature of the data (°C) in the units asked for: imperial °F, metric °C, else kelvin. */
    private static String temp(String celsius, String units) {
        double c = Double.parseDouble(celsius);
        return String.format(Locale.ROOT, "%.2f", units.equals("imperial") ? c * 9 / 5 + 32 : units.equals("metric") ? c : c + 273.15);
    }

    private static long today() {
        long now = System.currentTimeMillis() / 1000;
        return now - now % 86400;
    }

    private static String weather(String[] c) {
        return String.format("[{'id':%s,'main':'%s','description':'%s','icon':'%s'}]", c[5], c[6], c[7], c[8]);
    }

    private static String current(String[] c, String units) {
        // Sunrise and sunset are always 06:00 and 18:00 UTC of the current day, whatever the
        // city's position, unlike the real service.
        return String.format("{'coord':{'lon':%s,'lat':%s},'weather':%s,'main':{'temp':%s,'pressure':%s,'humidity':%s,'temp_min':%s,'temp_max':%s},"
                + "'wind':{'speed':%s,'deg':%s},'clouds':{'all':%s},'dt':%d,'sys':{'country':'%s','sunrise':%d,'sunset':%d},'id':%s,'name':'%s','cod':200}",
                c[4], c[3], weather(c), temp(c[9], units), c[13], c[12], temp(c[10], units), temp(c[11], units),
                c[14], c[15], c[16], System.currentTimeMillis() / 1000, c[2], today() + 21600, today() + 64800, c[0], c[1]);
    }
}
