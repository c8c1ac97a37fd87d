/*
 * Tests HostnameChecker's TLS name rules and CertChainChecker's PKIX validation on the
 * certificates in keys.p12.
 */
package nl.weltelin.slcshttps.trust;

import static nl.weltelin.slcshttps.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;

class CheckersTest {
    private static final HostnameChecker names = HostnameChecker.getInstance(HostnameChecker.TYPE_TLS);

    /**
     * A host passes when match throws nothing; only element 0, the server's certificate, is
     * checked.
     */
    private static void matches(String alias, String... hosts) throws Exception {
        for (String host : hosts)
            names.match(host, chain(alias)[0]);
    }

    private static void fails(String alias, String... hosts) throws Exception {
        for (String host : hosts)
            assertThrows(CertificateException.class, () -> names.match(host, chain(alias)[0]), alias + " " + host);
    }

    @Test
    void hostnameRules() throws Exception {
        // localhost has SAN dns:localhost and ip:127.0.0.1
        matches("localhost", "LOCALHOST", "127.0.0.1");
        // "::1" contains a colon, so it is compared only with iPAddress entries, and this
        // certificate holds just 127.0.0.1.
        fails("localhost", "::1", "localhost.example", "10.0.0.1");
        // other has CN=localhost but SAN dns:*.example.org, so its CN is not used
        matches("other", "www.example.org", "WWW.Example.Org");
        // The wildcard covers one label: "a.b.example.org" leaves ".b.example.org" after its first
        // dot, and "example.org" leaves ".org", neither of which equals ".example.org".
        fails("other", "a.b.example.org", "example.org", "localhost");
        // self has no SAN: the CN counts, but never for an IP address
        matches("self", "localhost");
        // An IP literal never falls back to the CN, even though this certificate has no
        // subjectAltName.
        fails("self", "127.0.0.1");
        CertificateException e = assertThrows(CertificateException.class, () -> names.match("example.com", chain("self")[0]));
        assertTrue(e.getMessage().contains("example.com"), e.getMessage());
    }

    @Test
    void chainRules() throws Exception {
        Date now = new Date();
        CertChainChecker.validate(chain("localhost"), now);
        // The "self" chain ends in no anchor of the default trust store.
        assertThrows(CertPathValidatorException.class, () -> CertChainChecker.validate(chain("self"), now));

        X509Certificate[] expired = chain("expired");
        CertPathValidatorException e = assertThrows(CertPathValidatorException.class,
                () -> CertChainChecker.validate(expired, now));
        // Index 0 shows that the failure lies at the server's own certificate.
        assertEquals(0, e.getIndex());
        // Validating at the certificate's notAfter date passes, which shows that the date argument
        // replaces the current time.
        CertChainChecker.validate(expired, expired[0].getNotAfter());

        X509Certificate ca = chain("ca")[0];
        assertTrue(Arrays.asList(CertChainChecker.getAcceptedIssuers()).contains(ca));
    }
}
