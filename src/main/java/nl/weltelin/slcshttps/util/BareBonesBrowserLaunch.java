/*
 * Opens a URL in the user's browser. It first tries java.awt.Desktop through reflection, then
 * falls back by os.name: the Apple FileManager class on Mac, rundll32 on Windows, and otherwise
 * the first program from a fixed list that `which` can find. Every failure in the fallback path is
 * rethrown as an Exception whose message starts with errMsg.
 */
package nl.weltelin.slcshttps.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;

/**
 * Launches the default web browser on Windows, Mac OS X and Unix.
 */

public class BareBonesBrowserLaunch {
    /**
     * Order is preference: the loop below stops at the first entry that `which` locates.
     */
    private static final String[] browsers = { "xdg-open", "sensible-browser", "firefox", "opera", "konqueror", "epiphany", "mozilla", "netscape" };
    private static final String OS_MAC = "Mac OS";
    private static final String OS_WIN = "Windows";
    private static final String errMsg = "Error attempting to launch web browser";

    /**
     * Call this method to launch a default Web browser on the
     * client system to show either a local
     * or remote web page.
     *
     * @param url the URL to display in a web browser, local of external.
     *
     * @throws java.lang.Exception - an exception with the possible cause of the problem.
     */
    public static void openURL (final URL url) throws Exception {
        // Converts the URL to its string form and uses the string overload.
        BareBonesBrowserLaunch.openURL(url.toExternalForm());
    }

    /**
     * Call this method to launch a default Web browser on the
     * client system to show a local
     * or remote web page.
     *
     * @param url the URL to display in a web browser, local of external, as a string.
     *
     * @throws java.lang.Exception - an exception with the possible cause of the problem.
     */
    public static void openURL (final String url) throws Exception {
        try {
            // use java.awt.Desktop for browser integration when available
            Class<?> desktop = Class.forName("java.awt.Desktop");
            // Without a desktop (headless) or its BROWSE action, go on to the fallback below.
            if (!(Boolean) desktop.getDeclaredMethod("isDesktopSupported").invoke(null))
                throw new UnsupportedOperationException();
            Object   inst = desktop.getDeclaredMethod("getDesktop").invoke(null);
            Class<?> action = Class.forName("java.awt.Desktop$Action");
            if (!(Boolean) desktop.getDeclaredMethod("isSupported", action).invoke(inst, action.getField("BROWSE").get(null)))
                throw new UnsupportedOperationException();
            Method   browse = desktop.getDeclaredMethod("browse", URI.class);
            browse.invoke(inst, new URI(url));
            return;
        }
        catch (final InvocationTargetException ite) {
            // An InvocationTargetException means browse itself failed; its cause's message is
            // rethrown at once, with no fallback.
            throw new Exception(ite.getCause().getMessage());
        }
        catch (final Exception e) {} // continue

        final String osName = System.getProperty("os.name");

        try {
            if (osName.startsWith(OS_MAC)) {
                Class<?> fileMgr =
                    Class.forName("com.apple.eio.FileManager");

                fileMgr.getDeclaredMethod("openURL",
                        new Class<?>[] {String.class}).invoke(null,new Object[] {url});
            }
            else if (osName.startsWith(OS_WIN)) {
                // Runtime.exec(String) splits this command on whitespace, so the URL is passed as
                // a separate token after the handler name.
                final String cmd = "rundll32 url.dll,FileProtocolHandler " + url;
                Runtime.getRuntime().exec(cmd);
            }
            else { // assume Unix or Linux
                String browser = null;
                // Runs `which` for each candidate and picks the first one whose exit code is 0.
                for (int count = 0; count < browsers.length && browser == null; count++)
                    if (Runtime.getRuntime().exec(
                                new String[] {"which", browsers[count]}).waitFor() == 0)
                        browser = browsers[count];
                if (browser == null)
                    throw new Exception("Could not find web browser");
                else {
                    int exitval = 0;
                    try {
                        final Process g = Runtime.getRuntime().exec(new String[] {browser, url});
                        // yes, this is a bit ugly, but we can't have the program
                        // waiting for as long as the browser runs -- this gives
                        // the browser some time to generate a minimal failure
                        // response.
                        // Note that if the browser *does* launch, it's still running
                        // when we're doing this, and exitValue() throws an
                        // IllegalThreadStateException.
                        try {
                            // After 500 ms, a browser that has already exited yields its code. One
                            // still running throws IllegalThreadStateException, which leaves
                            // exitval at 0 and counts as success.
                            Thread.sleep(500); 
                            exitval = g.exitValue();
                        }
                        catch (final IllegalThreadStateException e) {}
                    }
                    catch (final Exception e) {
                        // Rethrown here so the outer catch adds the errMsg prefix.
                        throw e;
                    }
                    if (exitval != 0)
                        throw new Exception("Browser "+browser+" returned with exitval "+exitval);
                }
            }
        }
        catch (final Exception e) {
            // Wraps every fallback failure, including "Could not find web browser", as "<errMsg>:
            // <message>".
            throw new Exception(errMsg+": "+e.getLocalizedMessage());
        }
    }

}
