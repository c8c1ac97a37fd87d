/*
 * Tests ConsoleTools' yes/no prompt and line reading on standard input, and PasswordReader's
 * handling of line ends, end of input and read failures.
 */
package nl.weltelin.slcshttps.util;

import static nl.weltelin.slcshttps.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ConsoleToolsTest {

    private static InputStream input(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void confirmAsksAgainUntilYesOrNo() throws Exception {
        ByteArrayOutputStream err = captureErr();
        // "maybe" is rejected with a hint and asked again; "YES" is accepted regardless of case.
        answer("maybe", "YES");
        assertTrue(ConsoleTools.getConfirm("Go on"));
        assertTrue(err.toString().contains("Please answer \"yes\" or \"no\""), err.toString());
        answer("no");
        assertFalse(ConsoleTools.getConfirm("Go on"));
        answer("just a line");
        assertEquals("just a line", ConsoleTools.readLine());
        // After a plain readLine, a newly set standard input must still yield "maybe" and then
        // "no", so no line of it is lost.
        answer("maybe", "no");
        assertFalse(ConsoleTools.getConfirm("Go on"), "a line read ahead is kept");
    }

    @Test
    void passwordWithoutConsoleIsReadFromStandardInput() throws Exception {
        // When a terminal exists, a prompt on standard input would not be used, so the test runs
        // only without one.
        assumeTrue(System.console() == null, "runs without a terminal");
        captureErr();
        // The CR LF after "secret" is stripped, and "next" is left unread.
        System.setIn(input("secret\r\nnext\n"));
        assertEquals("secret", new String(ConsoleTools.getPassword("Password:")));
    }

    @Test
    void passwordLineEnds() throws Exception {
        // A "\n" ends the password, a lone "\r" is kept, end of input ends it too, an empty line
        // gives null, and 300 characters come back whole.
        assertEquals("ab", new String(PasswordReader.getPassword(input("ab\nc"), "")));
        assertEquals("ab\rc", new String(PasswordReader.getPassword(input("ab\rc\n"), "")));
        assertEquals("ab", new String(PasswordReader.getPassword(input("ab"), "")));
        assertNull(PasswordReader.getPassword(input("\r\n"), ""));
        String longer = "x".repeat(300);
        assertEquals(longer, new String(PasswordReader.getPassword(input(longer + "\n"), "")));

        // This stream fails on its first read.
        InputStream failing = new InputStream() {
            public int read() throws IOException {
                throw new IOException("gone");
            }
        };
        // System.out is swapped to catch any masking output; the finally block restores it.
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            assertThrows(IOException.class, () -> PasswordReader.getPassword(failing, ""));
            // The buffer is cleared after one pause and checked after a second, so anything
            // printed later would mean masking is still running.
            Thread.sleep(50);
            out.reset();
            Thread.sleep(50);
            assertEquals("", out.toString(), "masking stops when reading fails");
        } finally {
            System.setOut(stdout);
        }
    }
}
