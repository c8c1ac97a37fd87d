/*
 * Tells whether windows can be shown, so that the communicators can fall back to the console.
 */
package nl.weltelin.slcshttps.gui;

import java.awt.GraphicsEnvironment;

public class GraphTools {

    /** True when a graphical environment can show windows (not headless, e.g. a DISPLAY is set) */
    public static boolean isGraphic() {
        return !GraphicsEnvironment.isHeadless();
    }
}
