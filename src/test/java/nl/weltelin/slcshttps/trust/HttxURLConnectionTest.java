/*
 * Fetches through HttxURLConnection from local servers set up by TestSupport, and checks the
 * console trust question, the client expiry notice and question, and how the warn time is parsed.
 * The server and the static expiry settings are cleared after each test.
 */
package nl.weltelin.slcshttps.trust;

import static nl.weltelin.slcshttps.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class HttxURLConnectionTest {
    private HttpServer server;

    @AfterEach
    void stop() {
        if (server != null)
            server.stop(0);
        // The expiry date, check and warn time are static, so each is reset for the next test.
        HttxURLConnection.setClientExpireDate(null);
        HttxURLConnection.setExpire(null);
        HttxURLConnection.setExpireWarnTime(null);
    }

    private static String fetch(URL url) throws IOException {
        HttxURLConnection conn = HttxURLConnection.openConnection(url);
        try {
            conn.connect();
            assertEquals(200, conn.getResponseCode());
            assertEquals("yes", conn.getHeaderField("X-Test"));
            return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }

    @Test
    void fetchesPlainHttp() throws Exception {
        server = server(null);
        assertEquals("hello", fetch(url(server)));
    }

    @Test
    void validChainPassesWithoutQuestion() throws Exception {
        server = server("localhost");
        ByteArrayOutputStream err = captureErr();
        // With no answer lines, any question would find standard input empty; the empty error
        // output shows that none was asked.
        answer();
        assertEquals("hello", fetch(url(server)));
        assertEquals("", err.toString());
    }

    @Test
    void untrustedChainIsAskedAbout() throws Exception {
        new TrustManagerImpl(); // forget chains other tests accepted
        ByteArrayOutputStream err = captureErr();
        server = server("self");
        answer("no");
        // The refusal surfaces from the trust manager as a failed TLS handshake.
        assertThrows(SSLHandshakeException.class, () -> fetch(url(server)));
        assertTrue(err.toString().contains("Certificate chain failed validation"), err.toString());

        // The refusal was not remembered as an acceptance, so the question comes again and "yes"
        // lets the fetch succeed.
        answer("yes");
        assertEquals("hello", fetch(url(server)));
    }

    @Test
    void clientExpiryNoticeAndQuestion() throws Exception {
        // Nothing connects here, so port 1 only has to form a valid https URL.
        URL url = new URL("https://localhost:1/");
        ByteArrayOutputStream err = captureErr();
        HttxURLConnection.setExpireWarnTime("3600");
        HttxURLConnection.setClientExpireDate(new Date(System.currentTimeMillis() + 60000));
        HttxURLConnection.openConnection(url);
        assertTrue(err.toString().contains("will  expire"), err.toString());
        err.reset();
        // A second open within the same window prints nothing.
        HttxURLConnection.openConnection(url);
        assertEquals("", err.toString(), "the notice comes once");

        Date past = new Date(System.currentTimeMillis() - 1000);
        HttxURLConnection.setClientExpireDate(past);
        answer("no");
        IOException e = assertThrows(IOException.class, () -> HttxURLConnection.openConnection(url));
        assertEquals("Client Certificate has expired", e.getMessage());
        err.reset();
        // No answer is queued, yet opening still fails with no output, so the earlier "no" is
        // reused.
        e = assertThrows(IOException.class, () -> HttxURLConnection.openConnection(url));
        assertEquals("Client Certificate has expired", e.getMessage(), "the refusal holds");
        assertEquals("", err.toString(), "the question comes once");

        // The test expects setting the date again to clear the stored refusal, so the question is
        // asked anew and "yes" lets it open.
        HttxURLConnection.setClientExpireDate(past);
        answer("yes");
        HttxURLConnection.openConnection(url);

        // The string "false" turns the expiry check off, so a past date passes silently.
        HttxURLConnection.setExpire("false");
        HttxURLConnection.setClientExpireDate(past);
        err.reset();
        HttxURLConnection.openConnection(url);
        assertEquals("", err.toString());
    }

    @Test
    void expireWarnTimeIsSecondsElseOff() {
        HttxURLConnection.setExpireWarnTime(" 60 ");
        // The value is trimmed and turned into milliseconds: " 60 " gives 60000.
        assertEquals(60000, HttxURLConnection.getExpireWarnTime());
        // Empty, non-numeric, negative and null values all give 0, which turns the warning off.
        for (String off : new String[] {"", "soon", "-5", null}) {
            HttxURLConnection.setExpireWarnTime(off);
            assertEquals(0, HttxURLConnection.getExpireWarnTime(), String.valueOf(off));
        }
    }
}
