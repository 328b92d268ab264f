/*
 * Runs the whole MIDlet in the emulator against a local HTTP search service and drives it as a
 * user would. Each test starts a fresh MIDlet, waits for a screen type, fills the SearchScreen's
 * fields by index and presses commands through Phone. The service listens on the port of the
 * search base URL setting, so the MIDlet's requests reach it unchanged. Tests that need another
 * server stop the service, bind their own to that port, and start the service again in finally.
 */
package app.pandora.mobile.midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpServer;

import app.pandora.mobile.Phone;
import app.pandora.mobile.display.LoadingScreen;
import app.pandora.mobile.display.ResultsScreen;
import app.pandora.mobile.display.SearchScreen;
import app.pandora.mobile.io.ImageLoader;
import la.pandora.mobile.application.AppConfig;
import localsearch.LocalSearchService;

/** The phone application, driven through its own screens against the stand-in search service. */
public class IHate411MIDletTest {

    private static int port;
    private static HttpServer service;

    @BeforeClass
    public static void startService() throws Throwable {
        // The port comes from the same settings the MIDlet reads, so no URL has to change for the
        // tests.
        port = new URL(AppConfig.getInstance().getProperty("yahoo.search.url.base")).getPort();
        service = LocalSearchService.start(port);
    }

    @AfterClass
    public static void stopService() {
        service.stop(0);
    }

    @Before
    public void startMidlet() {
        // A new MIDlet for each test, so each test begins at start-up.
        Phone.start();
    }

    @Test
    public void startUpShowsTheSearchScreen() throws Exception {
        assertNotNull(ImageLoader.loadImage("splash.png"));
        Phone.waitFor(SearchScreen.class);
    }

    @Test
    public void searchByWhatAndZipListsWhatTheServiceFound() throws Exception {
        // Item 0 is the count line, so three results make four items, with the entries at indexes
        // 1 to 3.
        ResultsScreen results = search("pizza", "62701", "", "");
        assertEquals("3 found\n", text(results, 0));
        assertEquals(4, results.size());
        assertEquals("Tony's Brick Oven Pizza", ((StringItem) results.get(1)).getLabel());
        assertEquals("12 Main St\nSpringfield, IL\n(217) 555-0101\n", text(results, 1));
        assertEquals("Lincoln Square Pizza & Subs", ((StringItem) results.get(3)).getLabel());

        // BACK on the results leads to the search screen through the switcher.
        Phone.press(results, Command.BACK);
        Phone.waitFor(SearchScreen.class);
    }

    @Test
    public void searchByWhatCityAndStateListsWhatTheServiceFound() throws Exception {
        ResultsScreen results = search("coffee", "", "Portland", "OR");
        assertEquals("3 found\n", text(results, 0));
        assertEquals("Rose City Roasters", ((StringItem) results.get(1)).getLabel());
        assertEquals("455 NW 23rd Ave\nPortland, OR\n(503) 555-0111\n", text(results, 2));
    }

    /**
     * The slow service holds the answer, so the switcher shows the LoadingScreen after its 100 ms
     * wait. CANCEL aborts the search and the same SearchScreen instance returns. The answer is
     * then released, and after half a second the late reply must not have replaced that screen.
     */
    @Test
    public void aSlowSearchShowsTheLoadingScreenWhoseCancelBringsBackTheSearchScreen() throws Exception {
        CountDownLatch answer = new CountDownLatch(1);
        HttpServer slow = slowService(answer);
        try {
            SearchScreen screen = fill("pizza", "62701", "", "");
            Phone.press(screen, Command.OK);
            Phone.press(Phone.waitFor(LoadingScreen.class), Command.CANCEL);
            assertSame(screen, Phone.waitFor(SearchScreen.class));
            answer.countDown();
            Thread.sleep(500);
            assertSame(screen, Phone.display().getCurrent());
        } finally {
            restoreService(slow, answer);
        }
    }

    /**
     * An empty what ends in an HTTP error, whose message the alert shows. The alert's OK command
     * dismisses it to the search screen given as its next.
     */
    @Test
    public void anEmptyWhatShowsAnErrorThenTheSearchScreen() throws Exception {
        SearchScreen screen = fill("", "62701", "", "");
        Phone.press(screen, Command.OK);
        Alert alert = Phone.waitFor(Alert.class);
        assertEquals("Http error in loadInputStreamFromURL()", alert.getString());
        Phone.press(alert, Command.OK);
        assertSame(screen, Phone.waitFor(SearchScreen.class));
    }

    @Test
    public void aSearchWhoseAnswerFailsToParseClosesItsConnection() throws Exception {
        service.stop(0);
        // A bare socket with a backlog of 1 takes the service's port, so the test writes the reply
        // itself and can see whether the client closed the connection.
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            Phone.press(fill("pizza", "62701", "", ""), Command.OK);
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(3000);
                BufferedReader head = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                // Reads the request head up to its blank line and ignores it.
                while (!head.readLine().isEmpty()) {
                }
                // Larger than the parser reads at once, so the stream is not read to its end.
                byte[] body = new byte[40000];
                Arrays.fill(body, (byte) ' ');
                // The 40-byte start tag carries a non-numeric total so that parsing fails. The
                // rest of the body is spaces.
                System.arraycopy("<ResultSet totalResultsAvailable=\"many\">".getBytes(), 0, body, 0, 40);
                socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length
                        + "\r\nConnection: close\r\n\r\n").getBytes());
                socket.getOutputStream().write(body);
                assertEquals("error parsing search response", Phone.waitFor(Alert.class).getString());
                try {
                    // Once the alert is up, end of stream or a reset both show that the client
                    // closed its side with the body unread.
                    assertEquals(-1, socket.getInputStream().read());
                } catch (SocketException reset) {
                    // closed with the answer unread
                }
            }
        } finally {
            // Restarted here because stop(0) at the start of the test removed it.
            service = LocalSearchService.start(port);
        }
    }

    /**
     * Waits 20 seconds while the slow service holds its answer, counting on the request's timeout
     * passing within that time so the switcher shows its timeout alert.
     */
    @Test
    public void aSearchPastTheTimeoutShowsAnError() throws Exception {
        CountDownLatch answer = new CountDownLatch(1);
        HttpServer slow = slowService(answer);
        try {
            Phone.press(fill("pizza", "62701", "", ""), Command.OK);
            Thread.sleep(20000);
            assertEquals("the request timed out", Phone.waitFor(Alert.class).getString());
        } finally {
            restoreService(slow, answer);
        }
    }

    /**
     * EXIT calls the MIDlet's exit, and 300 ms later the emulator no longer has it as the current
     * MIDlet.
     */
    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.press(Phone.waitFor(SearchScreen.class), Command.EXIT);
        Thread.sleep(300);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof IHate411MIDlet);
    }

    /**
     * Pauses the MIDlet, lets another Form take the display, and waits until it is current.
     * startApp must then bring back the same SearchScreen.
     */
    @Test
    public void resumeBringsBackTheScreenThatWasShowing() throws Exception {
        SearchScreen screen = Phone.waitFor(SearchScreen.class);
        BaseMidlet midlet = BaseMidlet.getInstance();
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        Form other = new Form("another application");
        Phone.display().setCurrent(other);
        for (int i = 0; i < 500 && Phone.display().getCurrent() != other; i++) {
            Thread.sleep(20);
        }
        MIDletBridge.getMIDletAccess(midlet).startApp();
        // setCurrent is carried out on the display's event thread, so the screen comes back shortly.
        assertSame(screen, Phone.waitFor(SearchScreen.class));
    }

    /**
     * Fields are set by their order on the form: what, zip, city and state at indexes 0 to 3.
     */
    private static SearchScreen fill(String what, String zip, String city, String state) throws Exception {
        SearchScreen screen = Phone.waitFor(SearchScreen.class);
        ((TextField) screen.get(0)).setString(what);
        ((TextField) screen.get(1)).setString(zip);
        ((TextField) screen.get(2)).setString(city);
        ((TextField) screen.get(3)).setString(state);
        return screen;
    }

    /**
     * Submits and waits for results. If an alert shows instead, the wait fails after about 10
     * seconds (500 × 20 ms).
     */
    private static ResultsScreen search(String what, String zip, String city, String state) throws Exception {
        Phone.press(fill(what, zip, city, state), Command.OK);
        return Phone.waitFor(ResultsScreen.class);
    }

    /**
     * Casts without checking, so index must point at a StringItem.
     */
    private static String text(Form form, int index) {
        return ((StringItem) form.get(index)).getText();
    }

    /** Puts a service that answers only once the latch is released in the stand-in's place. */
    private static HttpServer slowService(CountDownLatch answer) throws Exception {
        service.stop(0);
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // A cached pool gives each request its own thread, so handlers blocked on the latch do not
        // stop further requests being accepted.
        slow.setExecutor(Executors.newCachedThreadPool());
        slow.createContext("/", exchange -> {
            try {
                answer.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Once released, it answers 500 with no body (length -1). The cancel test checks that
            // this late reply changes nothing.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        slow.start();
        return slow;
    }

    private static void restoreService(HttpServer slow, CountDownLatch answer) throws Exception {
        // The latch is released before stopping, so handlers still waiting return rather than stay
        // blocked.
        answer.countDown();
        slow.stop(0);
        service = LocalSearchService.start(port);
    }
}
