/*
 * Stand-in for the local search web service that LocalSearchTask calls, which no longer exists.
 * A small HTTP server on localhost that answers GET ?appid&query&results&start&zip (or
 * &city&state in place of zip) from listings.txt beside it, in the service's XML form: the
 * listings whose title or category holds every word of the query, in that zip or city and state.
 * Start: LocalSearchService [port]; the port defaults to the one in the app's settings.
 */
package localsearch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import la.pandora.mobile.application.AppConfig;

/**
 * Reads the listing lines once at start-up, skipping lines that begin with '#' and blank lines,
 * and splits each on '|' into the fields the constants index; one handler on the loopback address
 * then serves every path. It answers 400 with an Error element when the query or the place is
 * missing. Otherwise it filters the listings and then pages the matches: a start of 0 counts as 1,
 * and a start past the matches gives an empty ResultSet whose firstResultPosition is the match
 * count plus one. The appid value is never checked.
 */
public final class LocalSearchService {

    private static final int TITLE = 0, CATEGORY = 1, ADDRESS = 2, CITY = 3, STATE = 4, ZIP = 5, PHONE = 6,
            LATITUDE = 7, LONGITUDE = 8;

    public static void main(String[] args) throws Throwable {
        int port = args.length > 0 ? Integer.parseInt(args[0])
                : new URL(AppConfig.getInstance().getProperty("yahoo.search.url.base")).getPort();
        start(port);
        System.out.println("local search stand-in listening on localhost:" + port);
    }

    public static HttpServer start(int port) throws IOException {
        List<String[]> listings = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                LocalSearchService.class.getResourceAsStream("listings.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null;) {
                if (!line.startsWith("#") && !line.trim().isEmpty()) {
                    listings.add(line.split("\\|"));
                }
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> answer(exchange, listings));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, List<String[]> listings) throws IOException {
        Map<String, String> params = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8").trim());
            }
        }
        String query = params.getOrDefault("query", "");
        String zip = params.getOrDefault("zip", "");
        String city = params.getOrDefault("city", "");
        String state = params.getOrDefault("state", "");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        int status = 200;
        if (query.isEmpty() || zip.isEmpty() && (city.isEmpty() || state.isEmpty())) {
            status = 400;
            xml.append("<Error><Message>").append(query.isEmpty() ? "a query is needed"
                    : "a zip code, or a city and a state, is needed").append("</Message></Error>");
        } else {
            String[] words = query.toLowerCase().split("\\s+");
            List<String[]> found = new ArrayList<>();
            for (String[] listing : listings) {
                boolean here = zip.isEmpty() ? listing[CITY].equalsIgnoreCase(city) && listing[STATE].equalsIgnoreCase(state)
                        : listing[ZIP].equals(zip);
                String text = (listing[TITLE] + " " + listing[CATEGORY]).toLowerCase();
                for (String word : words) {
                    here &= text.contains(word);
                }
                if (here) {
                    found.add(listing);
                }
            }
            int start = Integer.parseInt(params.getOrDefault("start", "1"));
            int from = Math.min(Math.max(start, 1) - 1, found.size());
            int to = Math.min(from + Integer.parseInt(params.getOrDefault("results", "10")), found.size());
            xml.append("<ResultSet totalResultsAvailable=\"").append(found.size())
                    .append("\" totalResultsReturned=\"").append(to - from)
                    .append("\" firstResultPosition=\"").append(from + 1).append("\">\n");
            for (String[] listing : found.subList(from, to)) {
                xml.append("<Result><Title>").append(escape(listing[TITLE]))
                        .append("</Title><Address>").append(escape(listing[ADDRESS]))
                        .append("</Address><City>").append(escape(listing[CITY]))
                        .append("</City><State>").append(escape(listing[STATE]))
                        .append("</State><Phone>").append(escape(listing[PHONE]))
                        .append("</Phone><Latitude>").append(listing[LATITUDE])
                        .append("</Latitude><Longitude>").append(listing[LONGITUDE])
                        .append("</Longitude></Result>\n");
            }
            xml.append("</ResultSet>\n");
        }
        byte[] body = xml.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
