/*
 * Test helpers: the test certificates, local http and https servers, console answers and captured
 * standard error.
 */
package nl.weltelin.slcshttps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class TestSupport {
    public static final char[] PASSWORD = "changeit".toCharArray();

    /** keys.p12 holds the test CA and the server keys: localhost, self, expired, notyet, other */
    public static KeyStore keys() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = TestSupport.class.getResourceAsStream("/keys.p12")) {
            ks.load(in, PASSWORD);
        }
        return ks;
    }

    public static X509Certificate[] chain(String alias) throws Exception {
        Certificate[] chain = keys().getCertificateChain(alias);
        return Arrays.copyOf(chain, chain.length, X509Certificate[].class);
    }

    /**
     * Start a server on the loopback address that answers "hello" with header X-Test: yes; plain
     * http when alias is null, else https with that key.
     */
    public static HttpServer server(String alias) throws Exception {
        InetSocketAddress addr = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        HttpServer server;
        if (alias == null) {
            server = HttpServer.create(addr, 0);
        } else {
            KeyStore all = keys(), one = KeyStore.getInstance("PKCS12");
            one.load(null, null);
            one.setKeyEntry(alias, all.getKey(alias, PASSWORD), PASSWORD, all.getCertificateChain(alias));
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(one, PASSWORD);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(addr, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ctx));
            server = https;
        }
        server.createContext("/", exchange -> {
            byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Test", "yes");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static URL url(HttpServer server) throws Exception {
        String scheme = server instanceof HttpsServer ? "https" : "http";
        return new URL(scheme + "://localhost:" + server.getAddress().getPort() + "/");
    }

    /** Give System.in the lines, one for each ConsoleTools.readLine */
    public static void answer(String... lines) {
        String text = "";
        for (String line : lines)
            text += line + "\n";
        System.setIn(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** Send System.err to the returned buffer */
    public static ByteArrayOutputStream captureErr() {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setErr(new PrintStream(err, true));
        return err;
    }
}
