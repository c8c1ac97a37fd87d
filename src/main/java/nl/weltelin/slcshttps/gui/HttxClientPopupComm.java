/*
 * Asks or tells the user about the client certificate's expiry in modal Swing dialogs; the <I>
 * tags of the messages are shown as HTML italics.
 */
package nl.weltelin.slcshttps.gui;

import javax.swing.JOptionPane;

import nl.weltelin.slcshttps.trust.HttxURLConnection;

public class HttxClientPopupComm implements HttxURLConnection.HttxClientCommunicator {

    /** Yes/No dialog, true only for Yes */
    public boolean expired(String msg) {
        return JOptionPane.showConfirmDialog(null, "<html>" + msg + "</html>", "Client certificate expired",
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION;
    }

    /** Warning notice with an OK button */
    public void almostexpired(String msg) {
        JOptionPane.showMessageDialog(null, "<html>" + msg + "</html>", "Client certificate expires soon",
                JOptionPane.WARNING_MESSAGE);
    }
}
