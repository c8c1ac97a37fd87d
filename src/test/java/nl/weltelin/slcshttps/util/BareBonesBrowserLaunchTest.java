package nl.weltelin.slcshttps.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The build puts src/test/bin, with a stand-in xdg-open that logs to $BROWSER_LOG, first on the PATH */
class BareBonesBrowserLaunchTest {

    @Test
    void urlReachesTheBrowser() throws Exception {
        Path log = Path.of(System.getenv("BROWSER_LOG"));
        Files.deleteIfExists(log);
        BareBonesBrowserLaunch.openURL("http://example.org/page?a=1&b=2");
        assertEquals("http://example.org/page?a=1&b=2", Files.readString(log).trim());

        Exception e = assertThrows(Exception.class, () -> BareBonesBrowserLaunch.openURL("http://example.org/fail"));
        assertEquals("Error attempting to launch web browser: Browser xdg-open returned with exitval 3", e.getMessage());
    }
}
