package com.belvovio.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for the servers the app talks to (cloud signing accounts, reset PIN, VOL verification,
 * RFC 3161 TSA, @firma storage, the sites list): one JDK HttpServer on loopback. Each service adds
 * its contexts in {@link #register}. Started by the start command and by the tests that need it;
 * the app's settings point at {@link #PORT}.
 */
public final class StandInServer {

    public static final int PORT = 18080;

    private static HttpServer http;

    private StandInServer() {
    }

    /** Starts the server once per JVM and returns its base address. */
    public static synchronized String start() throws IOException {
        if (http == null) {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            register(http);
            http.start();
        }
        return "http://127.0.0.1:" + PORT;
    }

    private static void register(HttpServer server) {
        server.createContext("/vol/verify", new VolHandler());
        server.createContext("/afirma/storage", new AFirmaStorageHandler());
        server.createContext("/tsa", new TsaHandler());
        server.createContext("/cloud/", new CloudAccountHandler());
        TlsServer.server().createContext("/resetpin/", new ResetPinHandler());
        TlsServer.server().createContext("/v3/sites", new SitesListHandler());
    }

    /** Answers 401 unless the request carries these HTTP Basic credentials. */
    static boolean refused(HttpExchange exchange, String realm, String user, String password) throws IOException {
        String expected = "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        if (expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) return false;
        exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
        exchange.sendResponseHeaders(401, -1);
        return true;
    }

    public static void main(String[] args) throws Exception {
        System.out.println("stand-in server at " + start());
        Thread.currentThread().join();
    }
}
