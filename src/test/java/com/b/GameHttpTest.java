/*
 * Tests MainActivity's HTTP calls against a JDK HttpServer on a free loopback port. Each request's
 * answer and each download's outcome must reach the native side as a call recorded by
 * ShadowJniWrapper. start builds a fresh activity and server before every test, and stop shuts the
 * server down afterwards. Results arrive asynchronously, so the tests read them through waitFor,
 * which polls the recorded calls and runs the main looper between checks.
 */
package com.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.engine.HttpParam;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJniWrapper.class)
public class GameHttpTest {

    private HttpServer server;
    private String base;
    private MainActivity activity;

    /** Echoes the content type and body of a request; /missing gives 404. */
    @Before
    public void start() throws Exception {
        // Calls and JniWrapper's flags from the previous test are cleared before the activity is
        // built, so the call list starts with this activity's nativeConstruct.
        ShadowJniWrapper.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Port 0 lets the OS pick a free port; base is then built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The reply is the request's Content-Type, a space, then the request body decoded as
            // UTF-8; a request without that header gives getFirst null, which concatenates as the
            // word null.
            byte[] body = (exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            // The length is declared up front as body.length; /missing sends the same echo body
            // but with status 404.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // A delay of 0 stops the server at once, without waiting for exchanges still open.
        server.stop(0);
    }

    /**
     * Up to 500 rounds of 10 ms (about 5 s); each round idles the main looper and scans a fresh
     * snapshot for a call starting with prefix, and on timeout the error lists every call seen.
     */
    private String waitFor(String prefix) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            for (String call : ShadowJniWrapper.calls()) {
                if (call.startsWith(prefix)) {
                    return call;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + prefix + " in " + ShadowJniWrapper.calls());
    }

    @Test
    public void requestsReportTheirResponseUnderTheirId() throws Exception {
        int json = activity.sendHttpRequest(base + "/json", "{\"a\":\"\u00e9\"}");
        // The echoed header shows a JSON body was sent as UTF-8, and the é arrives intact in the
        // response string.
        assertEquals("nativeHttpResponse " + json + " true application/json; charset=UTF-8 {\"a\":\"\u00e9\"}", waitFor("nativeHttpResponse " + json));
        int form = activity.sendHttpRequest(base + "/form", new HttpParam[] { activity.createHttpParam("name", "x \u00e9") });
        // Form encoding turns the space into + and é into its two UTF-8 bytes, %C3%A9.
        assertEquals("nativeHttpResponse " + form + " true application/x-www-form-urlencoded; charset=UTF-8 name=x+%C3%A9",
                waitFor("nativeHttpResponse " + form));
        int missing = activity.sendHttpRequest(base + "/missing", "{}");
        // A 404 reports success false and a null response, even though the server sent an echo
        // body.
        assertEquals("nativeHttpResponse " + missing + " false null", waitFor("nativeHttpResponse " + missing));
    }

    @Test
    public void downloadWritesTheFileAndReportsProgress() throws Exception {
        File target = new File(activity.getFilesDir(), "page.txt");
        activity.downloadHttpFile(base + "/page", target.getPath());
        assertEquals("nativeHttpDownload true " + base + "/page", waitFor("nativeHttpDownload "));
        // The download sent no Content-Type and an empty body, so the server echoed "null " (5
        // bytes), which is also why the expected progress is 5 of 5.
        assertEquals("null ", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        assertTrue(ShadowJniWrapper.called("nativeHttpDownloadProgress 5 5"));

        // A URL with an unsupported scheme still reports completion, with success false and the
        // same URL.
        activity.downloadHttpFile("nothttp://nowhere", target.getPath());
        assertEquals("nativeHttpDownload false nothttp://nowhere", waitFor("nativeHttpDownload false"));
    }
}
