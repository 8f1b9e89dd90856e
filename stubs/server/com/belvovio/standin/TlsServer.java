package com.belvovio.standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the TLS side of the servers: an HttpsServer on port 443 of the loopback (reached as
 * run.mocky.io through stubs/hosts, or as 127.0.0.1). Its certificate is issued by the stand-in CA
 * the app pins (cj_sub under cj_root, see tls/make-certs.sh); services add their contexts to
 * {@link #server()}.
 */
public final class TlsServer {

    public static final int PORT = 443;
    private static final String KEYSTORE = "stubs/server/tls/standin-server.p12";
    private static final char[] PASSWORD = "standin".toCharArray();

    private static HttpsServer https;

    private TlsServer() {
    }

    /** The TLS server, started on first use. */
    public static synchronized HttpsServer server() {
        if (https == null) {
            try (InputStream in = new FileInputStream(KEYSTORE)) {
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                keyStore.load(in, PASSWORD);
                KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keys.init(keyStore, PASSWORD);
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(keys.getKeyManagers(), null, null);
                https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
                https.setHttpsConfigurator(new HttpsConfigurator(context));
                https.start();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return https;
    }
}
