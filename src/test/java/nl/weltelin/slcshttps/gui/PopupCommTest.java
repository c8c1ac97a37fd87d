/*
 * Checks that the popup communicators are chosen only when a display exists, and that the trust
 * question and the client expiry messages appear as real dialogs. Each blocking call runs on a
 * background future while the test thread polls the open windows, clicks a button on the event
 * thread, and then waits at most 10 seconds for the future. The communicators and the expiry date
 * are static settings of TrustManagerImpl and HttxURLConnection, so they are reset after each
 * test.
 */
package nl.weltelin.slcshttps.gui;

import static nl.weltelin.slcshttps.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.IOException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import nl.weltelin.slcshttps.trust.HttxURLConnection;
import nl.weltelin.slcshttps.trust.TrustManagerImpl;

/** Raises the dialogs under a display (xvfb-run) and presses their buttons */
class PopupCommTest {

    @AfterEach
    void reset() {
        // Null puts back the defaults so that the settings made here do not reach other tests that
        // run in the same JVM.
        TrustManagerImpl.setCommunicator(null);
        HttxURLConnection.setCommunicator(null);
        HttxURLConnection.setClientExpireDate(null);
    }

    @Test
    void popupOnlyWithDisplay() {
        // The test expects setCommunicator to return the name of the communicator it actually
        // chose, ignoring case, and to fall back to "stdio" when headless.
        String expected = GraphTools.isGraphic() ? "popup" : "stdio";
        assertEquals(expected, TrustManagerImpl.setCommunicator("POPUP"));
        assertEquals(expected, HttxURLConnection.setCommunicator("popup"));
    }

    @Test
    void trustQuestionIsADialog() throws Exception {
        assumeTrue(GraphTools.isGraphic(), "needs a display");
        TrustManagerImpl.setCommunicator("popup");
        // The "self" chain does not validate against the default trust store, so
        // checkServerTrusted has to ask.
        TrustManagerImpl tm = new TrustManagerImpl("localhost", 1001);

        // The dialog is modal and blocks the thread that raised it, so the check must run off the
        // test thread.
        CompletableFuture<Void> check = checkAsync(tm);
        JDialog dialog = press("Security problem", "OptionPane.noButtonText");
        assertTrue(hasLabel(dialog, "Security problem while connecting to localhost!"));
        // get wraps the RuntimeException from checkAsync in an ExecutionException, which is why
        // the CertificateException is two causes down.
        Throwable e = assertThrows(Exception.class, () -> check.get(10, TimeUnit.SECONDS));
        assertTrue(e.getCause().getCause() instanceof CertificateException, e.toString());

        // A refusal is not remembered as an acceptance, so the same chain raises the dialog again;
        // Yes lets the future complete normally.
        CompletableFuture<Void> again = checkAsync(tm);
        press("Security problem", "OptionPane.yesButtonText");
        again.get(10, TimeUnit.SECONDS);
    }

    private static CompletableFuture<Void> checkAsync(TrustManagerImpl tm) {
        return CompletableFuture.runAsync(() -> {
            try {
                tm.checkServerTrusted(chain("self"), "EC");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    void clientExpiryIsADialog() throws Exception {
        assumeTrue(GraphTools.isGraphic(), "needs a display");
        HttxURLConnection.setCommunicator("popup");
        // The test never calls connect, so no server needs to listen on port 1.
        URL url = new URL("https://localhost:1/");

        // The warn time is in seconds, so 3600 gives a one-hour window, and an expiry 60 seconds
        // ahead falls inside it.
        HttxURLConnection.setExpireWarnTime("3600");
        HttxURLConnection.setClientExpireDate(new Date(System.currentTimeMillis() + 60000));
        CompletableFuture<HttxURLConnection> open = CompletableFuture.supplyAsync(() -> openQuietly(url));
        press("Client certificate expires soon", "OptionPane.okButtonText");
        assertNotNull(open.get(10, TimeUnit.SECONDS));

        // A date one second in the past counts as expired and leads to the Yes/No question instead
        // of the notice.
        HttxURLConnection.setClientExpireDate(new Date(System.currentTimeMillis() - 1000));
        open = CompletableFuture.supplyAsync(() -> openQuietly(url));
        press("Client certificate expired", "OptionPane.noButtonText");
        assertNull(open.get(10, TimeUnit.SECONDS), "a refusal makes opening fail");
    }

    /** the connection, or null when opening failed with "Client Certificate has expired" */
    private static HttxURLConnection openQuietly(URL url) {
        try {
            return HttxURLConnection.openConnection(url);
        } catch (IOException e) {
            // A failed assertion here is thrown on the worker thread and reaches the test through
            // get.
            assertEquals("Client Certificate has expired", e.getMessage());
            return null;
        }
    }

    /** Wait for the showing dialog with this title and press the button with the UIManager text */
    private static JDialog press(String title, String buttonKey) throws Exception {
        // The text comes from UIManager so that it matches the look and feel's own button label.
        String text = UIManager.getString(buttonKey);
        // This polls 100 times at 100 ms, which is about 10 seconds before giving up.
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
                    AbstractButton button = find(w, AbstractButton.class, text);
                    assertNotNull(button, text);
                    // Swing components are touched only on the event thread; the click closes the
                    // modal dialog and releases the blocked future.
                    SwingUtilities.invokeAndWait(button::doClick);
                    return (JDialog) w;
                }
            }
            Thread.sleep(100);
        }
        // fail always throws; its generic return type lets it stand as the return value.
        return fail("no dialog " + title);
    }

    private static boolean hasLabel(Container c, String text) {
        return find(c, JLabel.class, text) != null;
    }

    private static <T extends Component> T find(Container c, Class<T> type, String text) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                // Callers pass only AbstractButton or JLabel, so any other match is read as a
                // JLabel.
                String t = child instanceof AbstractButton ? ((AbstractButton) child).getText() : ((JLabel) child).getText();
                if (text.equals(t))
                    return type.cast(child);
            }
            // The search is depth-first, and the first match in component order is returned.
            if (child instanceof Container) {
                T found = find((Container) child, type, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
