/*
 * Drives HttpManager's singleton against a local HttpServer that echoes each request back, so
 * assertions read from the response what was actually sent. Every test gets a fresh server on a
 * free port and a new cookie store, because the shared instance would otherwise carry cookies
 * between tests. The tests cover query encoding, custom headers, POST bodies, mapping a non-200
 * status to HTTP_ERROR, cookie reuse, and the threaded listener's success and failure callbacks.
 */
package com.elravo.fzmobile.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.http.impl.client.BasicCookieStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpManagerTest {

    private HttpServer server;
    private String base;
    private final HttpManager manager = HttpManager.getInstance();

    /** Echoes method, query, the X-Test header, the cookie and the body; /missing gives 404, /login sets a cookie. */
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS pick a free port; base is built afterwards from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // String concatenation prints an absent query, header or cookie as the text null,
            // which the expected strings rely on.
            String body = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
                    + exchange.getRequestHeaders().getFirst("X-Test") + " " + exchange.getRequestHeaders().getFirst("Cookie")
                    + " " + IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
            if (path.equals("/login")) {
                exchange.getResponseHeaders().add("Set-Cookie", "session=abc; Path=/");
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The byte length becomes a fixed Content-Length, and the body is written in full
            // before the stream closes.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // manager is shared by all tests, so replacing its store here keeps cookies from leaking
        // between them.
        manager.setCookieStore(new BasicCookieStore());
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void getSendsParamsAndHeaders() {
        HttpResponseData data = manager.executeHttpGet(base + "/get",
                Arrays.asList(new HttpRequestParam("a", "1"), new HttpRequestParam("b", "x y")),
                new HttpRequestConfig(Collections.singletonList(new HttpRequestHeader("X-Test", "yes"))));
        assertEquals(HttpResultType.OK, data.result);
        assertEquals(200, data.returnCode);
        // Traced: the space in "x y" arrives encoded as '+', X-Test echoes as yes, no cookie is
        // sent, and the empty GET body leaves the trailing space.
        assertEquals("GET a=1&b=x+y yes null ", data.response);
    }

    @Test
    public void postSendsBody() {
        HttpResponseData data = manager.executeHttpPost(base + "/post", "payload".getBytes(StandardCharsets.UTF_8));
        assertEquals(HttpResultType.OK, data.result);
        // With no params, header or cookie, the three middle fields are null, and the body is the
        // posted bytes.
        assertEquals("POST null null null payload", data.response);
    }

    @Test
    public void non200IsHttpError() {
        HttpResponseData data = manager.executeHttpGet(base + "/missing");
        assertEquals(HttpResultType.HTTP_ERROR, data.result);
        assertEquals(404, data.returnCode);
    }

    @Test
    public void cookieStoreIsSharedByRequests() {
        manager.executeHttpGet(base + "/login");
        // The Set-Cookie from /login lands in the store, and the next request to the same host
        // carries it back, which the echo exposes.
        assertEquals("session", manager.getCookieStore().getCookies().get(0).getName());
        assertTrue(manager.executeHttpGet(base + "/next").response.contains("session=abc"));
    }

    @Test
    public void listenerGetsSuccessAndFailure() throws Exception {
        // Capacity 2 holds one outcome per request; poll waits up to ten seconds for the
        // background thread and yields null if no callback came.
        BlockingQueue<String> outcomes = new ArrayBlockingQueue<String>(2);
        HttpRequestListener listener = new HttpRequestListener() {
            public void onSuccess(HttpResponseData data) { outcomes.add("success " + data.result); }
            public void onFailure(HttpResponseData data) { outcomes.add("failure " + data.result); }
        };
        manager.executeHttpGetInNewThread(base + "/get", listener);
        assertEquals("success OK", outcomes.poll(10, TimeUnit.SECONDS));

        // With the server stopped the second request cannot connect, and the manager reports this
        // through onFailure as NETWORK_ERROR.
        server.stop(0);
        manager.executeHttpGetInNewThread(base + "/get", listener,
                Collections.singletonList(new HttpRequestParam("a", "1")));
        assertEquals("failure NETWORK_ERROR", outcomes.poll(10, TimeUnit.SECONDS));
    }
}
