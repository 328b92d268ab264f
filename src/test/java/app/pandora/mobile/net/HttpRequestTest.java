/*
 * Checks HttpRequest through MicroEmulator's Connector, so the emulator is started first. The
 * tests that test cookies reuse one HttpRequest, so its CookieJar carries cookies from one call to
 * the next. The others each use a fresh one.
 */
package app.pandora.mobile.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.microedition.lcdui.Gauge;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import app.pandora.mobile.Phone;
import app.pandora.mobile.display.LoadingScreen;
import app.pandora.mobile.display.SearchScreen;

/**
 * HttpRequest and its CookieJar through MicroEmulator's Connector, against a server on localhost
 * that echoes each request: "METHOD path cookie=<Cookie header>" and the body on a second line.
 * Its query may ask for a Set-Cookie header (set=...), a 302 (to=...) or n bytes (n=...).
 */
public class HttpRequestTest {

    private static HttpServer server;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", HttpRequestTest::echo);
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    private static void echo(HttpExchange exchange) throws java.io.IOException {
        Hashtable<String, String> params = new Hashtable<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            // Each pair splits at its first '=' and its value is URL-decoded, so set=session%3D1
            // becomes the header value "session=1".
            String[] kv = pair.split("=", 2);
            params.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
        }
        if (params.containsKey("set")) {
            exchange.getResponseHeaders().add("Set-Cookie", params.get("set"));
        }
        byte[] body;
        if (params.containsKey("n")) {
            body = new byte[Integer.parseInt(params.get("n"))];
            Arrays.fill(body, (byte) 'x');
        } else {
            body = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " cookie="
                    + exchange.getRequestHeaders().getFirst("Cookie") + "\n"
                    + new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        }
        if (params.containsKey("to")) {
            exchange.getResponseHeaders().add("Location", params.get("to"));
            // Length -1 sends the 302 with no body, so only the Location header counts.
            exchange.sendResponseHeaders(302, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        // Reads to the end of the stream in 512-byte chunks, then closes it, including streams
        // returned by HttpRequest.open.
        for (int n; (n = in.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static String read(HttpRequest request, String path, Hashtable<String, String> data) throws Throwable {
        // open takes the URL and form data. With null data it sends a GET, and with a table it
        // sends a POST, as the echoed methods show.
        return new String(readAll(request.open(base + path, data)), StandardCharsets.UTF_8);
    }

    private static String setting(String cookies) throws Exception {
        // The whole Set-Cookie value goes into one parameter, so its commas, semicolons and equals
        // signs survive the query split.
        return "/?set=" + URLEncoder.encode(cookies, "UTF-8");
    }

    @Test
    public void loadBytesCountsTheBytesReadAndKeepsTheHeaders() throws Throwable {
        HttpRequest request = new HttpRequest();
        byte[] data = request.loadBytes(base + "/?n=3000");
        assertEquals(3000, data.length);
        assertEquals(3000, request.getBytesRead());
        assertEquals(3000, request.getContentLength());
        // The JDK server sends header names with only the first letter capitalised, so the key is
        // "Content-length".
        assertEquals("3000", request.getResponseHeaders().get("Content-length"));
    }

    @Test
    public void theLoadingScreenGaugeFollowsTheRequestAgainWhenShownAgainAndItsTimerEndsWhenHidden() throws Throwable {
        Phone.waitFor(SearchScreen.class);
        // The threads alive before the screen exists are recorded, so the new java.util.Timer
        // threads (named "Timer-…") can be picked out afterwards.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        HttpRequest request = new HttpRequest();
        LoadingScreen screen = new LoadingScreen(request, "loading");
        // Hiding and then showing again checks that the gauge follows the request again after
        // onHidden.
        screen.onHidden();
        screen.onShown();
        Gauge gauge = (Gauge) screen.get(0);
        request.loadBytes(base + "/?n=5000");
        // Waits up to one second (50 × 20 ms), since the gauge may lag behind loadBytes.
        for (int i = 0; i < 50 && gauge.getValue() != 5000; i++) {
            Thread.sleep(20);
        }
        // The maximum follows the 5000-byte content length, and the value follows the bytes read.
        assertEquals(5000, gauge.getMaxValue());
        assertEquals(5000, gauge.getValue());

        List<Thread> timers = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> !before.contains(t) && t.getName().startsWith("Timer-")).collect(Collectors.toList());
        assertFalse(timers.isEmpty());
        // Every new timer thread must end within a second of onHidden.
        screen.onHidden();
        for (Thread timer : timers) {
            timer.join(1000);
            assertFalse(timer.isAlive());
        }
    }

    @Test
    public void aPostSendsTheFormDataWithTheUrlQueryMovedIntoTheBody() throws Throwable {
        Hashtable<String, String> form = new Hashtable<>();
        form.put("name", "Tony's & Co");
        // The path arrives without its query. page=2 joins the form data in the body, while bad
        // (no value) and =x (no name) are dropped. The apostrophe, space and ampersand are
        // percent-encoded, and the pairs are compared as sets because their order is not fixed.
        String[] echoed = read(new HttpRequest(), "/form?page=2&bad&=x", form).split("\n");
        assertEquals("POST /form cookie=null", echoed[0]);
        assertEquals(new HashSet<>(Arrays.asList("name=Tony%27s%20%26%20Co", "page=2")),
                new HashSet<>(Arrays.asList(echoed[1].split("&"))));
    }

    @Test
    public void aRedirectIsFollowedWithTheCookiesItSets() throws Throwable {
        // The relative Location /there is resolved against the server. The cookie set on the 302
        // goes with the follow-up request, written with a trailing semicolon.
        String relative = read(new HttpRequest(), "/moved?to=/there&set=session%3D1", null);
        assertEquals("GET /there cookie=session=1;\n", relative);
        // An absolute Location is followed too. This HttpRequest has no cookie, so the echo shows
        // cookie=null.
        String absolute = read(new HttpRequest(), "/moved?to=" + URLEncoder.encode(base + "/away", "UTF-8"), null);
        assertEquals("GET /away cookie=null\n", absolute);
    }

    @Test
    public void cookiesFollowTheirRulesOnTheNextRequestsOfTheSameHttpRequest() throws Throwable {
        // Writes f's expiry in the dashed form, in GMT, so the value is the same wherever the test
        // runs.
        SimpleDateFormat dashed = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss zzz", Locale.US);
        dashed.setTimeZone(TimeZone.getTimeZone("GMT"));
        HttpRequest request = new HttpRequest();
        // One header holding two cookies split at the comma. Both come back on the next request,
        // along with the Path attribute.
        read(request, setting("a=1, b=2; Path=/"), null);
        String soon = dashed.format(new Date(System.currentTimeMillis() + 2000));
        // Each cookie in the second header hits one rule. Max-Age=0 removes b, c's expiry is in
        // the past and its own comma must not split it, d's domain is not localhost, e's path does
        // not match /, f expires in two seconds, and g carries SameSite. Only a, f and g come
        // back, without the SameSite attribute.
        assertEquals("GET / cookie=a=1; b=2; Path=/;\n", read(request, setting("b=0; Max-Age=0; Path=/, "
                + "c=3; expires=Wed, 09 Jun 2021 10:18:14 GMT, d=4; domain=.example.com, e=5; path=/elsewhere, "
                + "f=6; expires=" + soon + ", g=7; SameSite=Lax; Path=/"), null));
        assertEquals("GET / cookie=a=1; f=6; Expires=" + soon + "; g=7; Path=/;\n", read(request, "/", null));
        // After three seconds f's expiry has passed, so it is no longer sent.
        Thread.sleep(3000);
        assertEquals("GET / cookie=a=1; g=7; Path=/;\n", read(request, "/", null));
    }

    @Test
    public void urlEncodeKeepsOnlyLettersAndDigits() {
        // Everything but ASCII letters and digits becomes %xx in lowercase hex. For example, space
        // gives %20, ~ gives %7e and tab gives %09.
        assertEquals("a%20b%26c%7e%09Z9", HttpRequest.urlEncode("a b&c~\tZ9"));
        // Non-ASCII text is encoded as its UTF-8 bytes: é gives c3 a9 and 中 gives e4 b8 ad.
        assertEquals("caf%c3%a9%20%e4%b8%ad", HttpRequest.urlEncode("caf\u00e9 \u4e2d"));
        assertNull(HttpRequest.urlEncode(null));
    }
}
