/*
 * Asks the user in a modal Swing dialog whether to accept a server certificate chain, with the
 * same text that TrustManagerImpl.StdioComm prints on the console.
 */
package nl.weltelin.slcshttps.gui;

import javax.swing.JOptionPane;

import nl.weltelin.slcshttps.trust.TrustManagerImpl;

public class TrustPopupComm implements TrustManagerImpl.TrustCommunicator {

    /** Show the problems in a Yes/No dialog, true only for Yes */
    public boolean confirm(String hostname, String explain, String question,
            String[] errtextarr, String[] erroldarr) {
        StringBuilder msg = new StringBuilder();
        msg.append("Security problem while connecting to ").append(hostname).append("!\n")
            .append(explain).append("\n");

        if (erroldarr != null) {
            msg.append("You accepted this chain before for the following hosts/errors:\n");
            for (String err : erroldarr)
                msg.append(" * ").append(err).append("\n");
        }

        msg.append("It has the following problem(s):\n");
        for (String err : errtextarr)
            msg.append(" * ").append(err).append("\n");
        msg.append(question).append("?");

        return JOptionPane.showConfirmDialog(null, msg.toString(), "Security problem",
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION;
    }
}
