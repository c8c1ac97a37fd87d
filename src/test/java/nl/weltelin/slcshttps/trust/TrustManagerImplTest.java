/*
 * Checks how TrustManagerImpl remembers chains accepted on the console: per host and port, when
 * the host name changes, and when the chain for a known target changes. It also checks that each
 * kind of problem is named in the question and that a refusal throws.
 */
package nl.weltelin.slcshttps.trust;

import static nl.weltelin.slcshttps.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.security.cert.CertificateException;

import org.junit.jupiter.api.Test;

class TrustManagerImplTest {

    @Test
    void acceptedChainsAreRemembered() throws Exception {
        // The host and port are static settings (see setPort and setHostname below), and they form
        // the target that accepted chains are recorded under.
        TrustManagerImpl tm = new TrustManagerImpl("localhost", 1001);
        ByteArrayOutputStream err = captureErr();
        answer("yes");
        tm.checkServerTrusted(chain("self"), "EC");
        assertTrue(err.toString().contains("Do you want to accept it"), err.toString());

        err.reset();
        // Both the same target and another port are expected to pass silently, because the
        // remembered chain's CN matches localhost.
        tm.checkServerTrusted(chain("self"), "EC");
        TrustManagerImpl.setPort(1002);
        tm.checkServerTrusted(chain("self"), "EC");
        assertEquals("", err.toString(), "same target, and same certificate whose name matches");

        TrustManagerImpl.setHostname("example.com");
        answer("yes");
        // A non-matching host asks again, and the question lists the earlier acceptance under
        // "localhost:1001".
        tm.checkServerTrusted(chain("self"), "EC");
        assertTrue(err.toString().contains("You accepted this chain before"), err.toString());
        assertTrue(err.toString().contains("localhost:1001: cert chain failed"), err.toString());
        assertTrue(err.toString().contains("Host \"example.com\" is not valid for certificate"), err.toString());

        TrustManagerImpl.setHostname("localhost");
        TrustManagerImpl.setPort(1001);
        err.reset();
        answer("no");
        // A different chain for a known target is reported as changed; "no" throws.
        assertThrows(CertificateException.class, () -> tm.checkServerTrusted(chain("other"), "EC"));
        assertTrue(err.toString().contains("has changed"), err.toString());
        err.reset();
        // The refused change leaves "self" accepted, so no question is asked.
        tm.checkServerTrusted(chain("self"), "EC");
        assertEquals("", err.toString(), "a refused change keeps the old chain");

        answer("yes");
        // Accepting "other" replaces "self" as the chain for localhost:1001.
        tm.checkServerTrusted(chain("other"), "EC");
        err.reset();
        tm.checkServerTrusted(chain("other"), "EC");
        assertEquals("", err.toString(), "an accepted change replaces the old chain");
    }

    @Test
    void everyProblemIsShownAndRefusalFails() throws Exception {
        String[][] cases = {
            {"expired", "Certificate chain expired"},
            {"notyet", "Certificate chain is not yet valid"},
            {"other", "Host \"localhost\" is not valid for certificate"},
        };
        // Each case pairs a key alias with the problem text that the question must contain.
        for (String[] c : cases) {
            TrustManagerImpl tm = new TrustManagerImpl("localhost", 1001);
            ByteArrayOutputStream err = captureErr();
            // Every case is refused, so each must throw and print its problem.
            answer("no");
            assertThrows(CertificateException.class, () -> tm.checkServerTrusted(chain(c[0]), "EC"), c[0]);
            assertTrue(err.toString().contains(c[1]), err.toString());
        }
    }
}
