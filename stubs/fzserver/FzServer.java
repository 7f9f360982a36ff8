package fzserver;

import android.content.Context;

import com.b.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the SDK's server (not rebuilt), on this machine at the port of the funzay_host
 * setting. GET /login?fzudid=ID answers 200 with the id to keep (a new one for an empty id, else
 * the same) and sets a session cookie; an id that it was told to refuse gets 401.
 */
public class FzServer {

    private final HttpServer server;
    private final Set<String> refused = Collections.synchronizedSet(new HashSet<String>());

    private FzServer(HttpServer server) {
        this.server = server;
    }

    /** Starts a server at the port of the context's funzay_host setting. */
    public static FzServer start(Context context) throws IOException {
        URI host = URI.create(context.getString(R.string.funzay_host));
        FzServer fzServer = new FzServer(HttpServer.create(new InetSocketAddress("127.0.0.1", host.getPort()), 0));
        fzServer.server.createContext("/login", fzServer::login);
        fzServer.server.start();
        return fzServer;
    }

    /** From now on a login with this id ("" for a new device) is refused. */
    public void refuse(String fzudid) {
        refused.add(fzudid);
    }

    public void stop() {
        server.stop(0);
    }

    private void login(HttpExchange exchange) throws IOException {
        String fzudid = "";
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("fzudid=")) {
                    fzudid = URLDecoder.decode(pair.substring(7), StandardCharsets.UTF_8);
                }
            }
        }
        if (refused.contains(fzudid)) {
            send(exchange, 401, "refused");
            return;
        }
        String kept = fzudid.isEmpty() ? UUID.randomUUID().toString() : fzudid;
        exchange.getResponseHeaders().add("Set-Cookie", "session=" + UUID.randomUUID() + "; Path=/");
        send(exchange, 200, kept);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
