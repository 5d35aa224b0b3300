/*
 * Drives DCHttpManager against a local HttpServer on a free port and polls each connection's state
 * from the test thread until it leaves CONNECTION_IN_PROGRESS. The server's handler records every
 * request as method, path and body. It replies with the method, the body and the X-One and X-Two
 * headers, so a test reads back exactly what it sent. The last two tests point the HTTP proxy
 * properties at the same server, so the runtime error reports the core sends arrive there too.
 */
package com.elritia.phoenix;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import static com.elritia.phoenix.DCHttpConnection.CONNECTION_STATE.*;
import static com.elritia.phoenix.DCHttpConnection.HTTP_METHODS.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class HttpTest
{
    private HttpServer mServer;
    /**
     * Filled by the server's pool threads and read by the test thread, so a thread-safe list is
     * used.
     */
    private final List<String> mReceived = new CopyOnWriteArrayList<>();
    private DCHttpManager mHttp;

    @Before
    public void setUp() throws Exception
    {
        // Port 0 lets the system choose a free port; url() reads the chosen port back from
        // getAddress.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool handles requests in parallel, so the /slow sleep does not hold up other
        // requests.
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/", this::handle);
        mServer.start();
        // Launching alone already gives DCCore its HTTP manager, as CoreTest checks.
        Host.launch();
        mHttp = DCCore.getInstance().getDCHttpManager();
    }

    @After
    public void tearDown()
    {
        mServer.stop(0);
        // Clears the proxy that proxyToServer sets, so it does not carry over into later tests in
        // the same JVM.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void handle(HttpExchange exchange) throws java.io.IOException
    {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        mReceived.add(exchange.getRequestMethod() + " " + path + "\n" + body);
        // /slow holds back its reply for 500 ms, so a test can cancel the request or let its
        // timeout expire before the reply arrives.
        if (path.equals("/slow"))
        {
            try { Thread.sleep(500); } catch (InterruptedException e) { }
        }
        // For example, a GET with no body and headers X-One: 1 and X-Two: two replies "GET  1
        // two": the empty body leaves two spaces, and a missing header prints as null.
        byte[] reply = (exchange.getRequestMethod() + " " + body + " " + exchange.getRequestHeaders().getFirst("X-One") + " " + exchange.getRequestHeaders().getFirst("X-Two")).getBytes(UTF_8);
        exchange.getResponseHeaders().add("X-Reply", "yes");
        // /missing answers 404 but still sends the body, which errorStatusKeepsTheErrorBody reads
        // back.
        exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    private String url(String path)
    {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    private static DCHttpConnection await(DCHttpConnection connection) throws InterruptedException
    {
        // Polls at most 500 times, 10 ms apart, so it waits about five seconds. A connection still
        // in progress is returned anyway, so the caller's state check fails instead of hanging.
        for (int i = 0; i < 500 && connection.getState() == CONNECTION_IN_PROGRESS; i++)
        {
            Thread.sleep(10);
        }
        return connection;
    }

    private static String body(DCHttpConnection connection)
    {
        // Decodes only the first getReceivedDataLength bytes of the received buffer.
        return new String(connection.getReceivedData(), 0, connection.getReceivedDataLength(), UTF_8);
    }

    @Test
    public void getSendsHeadersAndReadsStatusHeadersAndBody() throws Exception
    {
        // The header block mixes a CRLF line ending with a bare LF; the reply shows that both
        // headers were sent.
        DCHttpConnection first = await(mHttp.request(url("/echo"), METHOD_GET.ordinal(), "X-One: 1\r\nX-Two: two\n".getBytes(UTF_8), null, 5000, null, true));
        // This request is not awaited; it only shows that IDs rise by one per request.
        DCHttpConnection second = mHttp.request(url("/echo"), METHOD_GET.ordinal(), null, null, 5000, null, false);

        assertEquals(first.getID() + 1, second.getID());
        assertEquals(CONNECTION_FINISHED_SUCCESS, first.getState());
        assertEquals(200, first.getHTTPStatusCode());
        assertEquals("GET  1 two", body(first));
        // The server's X-Reply value, yes, appears among the received headers.
        assertTrue(Arrays.asList(first.getReceivedHeaders()).contains("yes"));
        assertTrue(first.shouldCallNative());
    }

    @Test
    public void postAndPutDeliverTheirBody() throws Exception
    {
        for (DCHttpConnection.HTTP_METHODS method : new DCHttpConnection.HTTP_METHODS[] {METHOD_POST, METHOD_PUT})
        {
            // The method is passed as its enum ordinal; its getValue string is what the server
            // sees as the request method.
            DCHttpConnection connection = await(mHttp.request(url("/echo"), method.ordinal(), null, "payload".getBytes(UTF_8), 5000, null, true));
            assertEquals(method.getValue() + " payload null null", body(connection));
        }
    }

    @Test
    public void responseIsWrittenToAFile() throws Exception
    {
        File file = File.createTempFile("http", ".bin");
        DCHttpConnection connection = await(mHttp.request(url("/echo"), METHOD_POST.ordinal(), null, "to file".getBytes(UTF_8), 5000, file.getPath(), true));

        assertEquals(CONNECTION_FINISHED_SUCCESS, connection.getState());
        assertEquals("POST to file null null", new String(Files.readAllBytes(file.toPath()), UTF_8));
    }

    @Test
    public void errorStatusKeepsTheErrorBody() throws Exception
    {
        DCHttpConnection connection = await(mHttp.request(url("/missing"), METHOD_GET.ordinal(), null, null, 5000, null, true));

        assertEquals(CONNECTION_FINISHED_SUCCESS, connection.getState());
        assertEquals(404, connection.getHTTPStatusCode());
        assertEquals("GET  null null", body(connection));
    }

    @Test
    public void refusedCancelledAndTimedOutRequests() throws Exception
    {
        int closedPort;
        // Opens and closes a socket on a free port, so the request below finds nothing listening
        // there.
        try (ServerSocket socket = new ServerSocket(0))
        {
            closedPort = socket.getLocalPort();
        }
        DCHttpConnection refused = await(mHttp.request("http://127.0.0.1:" + closedPort + "/", METHOD_GET.ordinal(), null, null, 5000, null, true));
        assertEquals(CONNECTION_FINISHED_FAILED, refused.getState());

        DCHttpConnection cancelled = mHttp.request(url("/slow"), METHOD_GET.ordinal(), null, null, 5000, null, true);
        // Stopping the request right after it starts ends it as failed, with no received data.
        cancelled.stop();
        assertEquals(CONNECTION_FINISHED_FAILED, await(cancelled).getState());
        assertNull(cancelled.getReceivedData());

        DCHttpConnection slow = mHttp.request(url("/slow"), METHOD_GET.ordinal(), null, null, 1000, null, true);
        // Time here is Robolectric's shadow clock. At 999 ms of the 1000 ms timeout the request is
        // still in progress. One more millisecond turns it to CONNECTION_ERROR while the server is
        // still sleeping.
        ShadowSystemClock.advanceBy(Duration.ofMillis(999));
        assertEquals(CONNECTION_IN_PROGRESS, slow.getState());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        assertEquals(CONNECTION_ERROR, slow.getState());
    }

    private void proxyToServer()
    {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(mServer.getAddress().getPort()));
    }

    private List<String> awaitReports(int count) throws InterruptedException
    {
        // Waits up to about five seconds for count requests, then 300 ms more so that any extra
        // request also arrives before the caller checks the size.
        for (int i = 0; i < 500 && mReceived.size() < count; i++)
        {
            Thread.sleep(10);
        }
        Thread.sleep(300);
        return mReceived;
    }

    @Test
    public void errorReportMadeBeforeTheModulesIsPostedOnTheNextUpdate() throws Exception
    {
        proxyToServer();
        // Clears the process statics and builds the activity again, with Play Services reported
        // missing before the core exists.
        Host.reset();
        // Play services missing: the social services report it while the core is still being built.
        GooglePlayServicesUtil.setStatus(ConnectionResult.SERVICE_MISSING);
        Host.build();
        // Nothing reaches the server while the core is being built; the report is held until an
        // update runs.
        Thread.sleep(200);
        assertTrue(mReceived.isEmpty());

        // One frame runs the platform update, which sends the held report.
        Host.frame();
        String[] lines = awaitReports(1).get(0).split("\n");
        // The report is a POST whose body lines are the package name, the status name with its
        // code, the message, and then app, device and OS details.
        assertEquals("POST /reportruntimeerror", lines[0]);
        assertEquals("com.elritia.rugbynations24", lines[1]);
        assertEquals("ConnectionResult.SERVICE_MISSING (1)", lines[2]);
        assertTrue(lines[3].startsWith("Google Play Services is missing"));
        assertEquals("App name: Game", lines[4]);
        assertEquals("App version: 1.0.2.45", lines[5]);
        assertTrue(lines[6].startsWith("Device name: "));
        assertTrue(lines[7].startsWith("OS: "));
    }

    @Test
    public void unavailablePlayServicesAreReportedOnceForEachChangeOfStatus() throws Exception
    {
        proxyToServer();
        DMSocialServices socialServices = DCCore.getInstance().getDMSocialServices();
        GooglePlayServicesUtil.setStatus(ConnectionResult.SERVICE_DISABLED);
        // Two resumes with the same status give one report, and a changed status gives another, so
        // these three resumes send two reports.
        socialServices.resume(Host.controller.get());
        socialServices.resume(Host.controller.get());
        GooglePlayServicesUtil.setStatus(ConnectionResult.SERVICE_INVALID);
        socialServices.resume(Host.controller.get());

        List<String> reports = awaitReports(2);
        assertEquals(2, reports.size());
        // Each report goes on its own connection, so they may arrive in either order.
        assertTrue(String.join("", reports).contains("SERVICE_DISABLED (3)"));
        assertTrue(String.join("", reports).contains("SERVICE_INVALID (9)"));
        // Scoring stays unsupported while Play Services are unavailable.
        assertFalse(socialServices.isScoringSupported());
    }
}
