/*
 * Serves HTTPS on localhost for tests and records each request in a list that tests poll. The
 * constructor loads the key store named by the JVM trust-store properties and uses it as the
 * server's key material. It then binds to the given port and starts serving at once; stop frees
 * the port. waitFor lets tests wait for requests that arrive in the background while the Android
 * main looper keeps running.
 */
package com.welnerel.iwatch.library;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A local HTTPS server for the tests: answers 200 and keeps each request as "path?body". It presents
 * the localhost certificate that the build makes and the tests' JVM trusts (see pom.xml).
 */
class LocalServer {
    /**
     * A CopyOnWriteArrayList is used because the server's handler thread appends while the test
     * thread reads.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpsServer server;

    LocalServer(int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // The same file and password serve as the clients' trust store and the server's key store,
        // so the password must unlock both the file and its private key.
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only key managers are supplied; null trust managers and a null random source fall back
        // to the defaults.
        tls.init(keyManagers.getKeyManagers(), null, null);
        // A backlog of 0 leaves the connection queue length to the system default.
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath() + "?" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends no response body, and close then ends the exchange.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    String url() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    void stop() {
        // A delay of 0 stops the server at once without waiting for open exchanges to finish.
        server.stop(0);
    }

    /**
     * Runs the main looper until the condition holds, for up to 10 s.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of idling and 50 ms sleeps make up the 10 s. Idling lets callbacks posted to
        // the main thread run, such as HTTP responses and toasts. If the condition is still false
        // afterwards, the assertTrue fails the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
