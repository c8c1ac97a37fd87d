/*
 * Reads user input from the console: one line, a yes/no answer that is asked again until it is
 * valid, or a password. The password goes through java.io.Console when available and through
 * PasswordReader otherwise.
 */
package nl.weltelin.slcshttps.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Some tools to get information from the user using the console.
 * 
 */
public class ConsoleTools {

    /** The reader on System.in, kept so that input it has read ahead is not lost */
    private static BufferedReader reader = null;
    private static java.io.InputStream readerIn = null;

    /** Read a line from the input stream */
    public static String readLine () throws java.io.IOException {
        // One reader wraps System.in until System.in is replaced. BufferedReader.readLine returns
        // null at end of stream, and any exception becomes an IOException with a fixed message.
        String        line = "";
        InputStreamReader inr = null;

        try {
            if (reader == null || readerIn != System.in) {
                readerIn = System.in;
                inr = new InputStreamReader(readerIn);
                reader = new BufferedReader(inr);
            }

            line = reader.readLine();
        }
        catch (java.lang.Exception e) {
            throw new java.io.IOException("Error reading from input stream");
        }

        return line;
    }

    /** Read a password using the built-in secure input feature */
    public static char[] getPassword(String prompt) throws java.io.IOException {
        try {
            // Reflection keeps this usable where java.io.Console is missing;
            // ClassNotFoundException falls back to PasswordReader silently.
            Class  clConsole = Class.forName("java.io.Console");
            Class  clSystem = Class.forName("java.lang.System");
            Method meConsole = clSystem.getDeclaredMethod("console");
            // System.console() yields null without an interactive console; invoking readPassword
            // on null then throws NullPointerException, which the generic catch turns into a
            // warning and the fallback.
            Object javaConsole = meConsole.invoke(null);

            Method     mePassword = clConsole.getDeclaredMethod("readPassword");

            System.out.println(prompt);
            return (char[])mePassword.invoke(javaConsole);
        }
        catch (InvocationTargetException ite) {
            throw new java.io.IOException("Console error: "+ite.getCause());
        }
        catch (ClassNotFoundException cnfex) {
            // just continue
        }
        catch (Exception ex) {
            System.err.println("Warning: "+ex.toString());
            // just continue
        }

        return PasswordReader.getPassword(System.in, prompt);
    }

    /** Ask the user for confirmation */
    public static boolean getConfirm (String question) throws java.io.IOException  {
        String        line = null;
        boolean       ok   = false;

        // Matching is case-insensitive: "YES" returns true, "No" returns false, and "y" prints a
        // hint and asks again.
        while (line == null) {
            System.err.println(question+" (yes/no) ?");
            line = readLine();
            if (line == null)
                throw new java.io.IOException("End of input stream");
            line = line.toLowerCase();
            if ("yes".equals(line)) {
                ok = true;
                break;
            }
            else if ("no".equals(line)) {
                ok = false;
                break;
            }
            else {
                System.err.println("Please answer \"yes\" or \"no\"");
                // Resetting line to null is what keeps the loop going.
                line = null;
            }
        }

        return ok;
    }
}
