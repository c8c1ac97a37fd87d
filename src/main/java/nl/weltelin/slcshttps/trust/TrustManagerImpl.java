/*
 * Keeps a table of certificate chains accepted for each "host:port" target and, for each server
 * handshake, accepts silently, validates a new chain, or asks the user through a TrustCommunicator
 * before storing the chain. Host, port, table and communicator are all static, so every instance
 * shares them. setHostname and setPort must be called before the handshake, because the table key
 * is built from them at check time. The communicator is chosen when the class loads, from a system
 * property, and can be replaced later with setCommunicator.
 */
package nl.weltelin.slcshttps.trust;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.net.ssl.X509TrustManager;

import nl.weltelin.slcshttps.gui.GraphTools;
import nl.weltelin.slcshttps.gui.TrustPopupComm;
import nl.weltelin.slcshttps.util.ConsoleTools;

/**
 * Maintain a basic SSL truststore that asks the user whether to accept
 * certificates that fail validation.
 */
public class TrustManagerImpl implements X509TrustManager {
    /** Property key to define the communication system */
    private static final String COMMPROP = "nl.weltelin.slcshttps.comm";

    /**
     * Static, so setting the host or port through one instance changes the target for all of them;
     * the port is 443 until setPort is called.
     */
    private static   String           host  = null;
    private static   int              port  = 443;

    /**
     * Maps "host:port" to an accepted TrustCert; the same TrustCert object can sit under several
     * keys when one certificate serves several targets.
     */
    private static Hashtable<String,TrustCert> trustCertsTable = null;

    private static String commString = null;
    private static TrustCommunicator comm = null;

    static {
        // Runs at class load, so a communicator exists before any instance is built.
        setCommunicator(System.getProperty(COMMPROP));
    }

    /** Construct an X509TrustManager with an empty table of accepted certificates. */
    public TrustManagerImpl() {
        // Assigns the static table, so each construction discards the acceptances every other
        // instance had recorded.
        trustCertsTable = new Hashtable<String,TrustCert>();
    }

    /** Construct a TrustManagerImpl for the given host */
    public TrustManagerImpl(String hostname) {
        this();
        setHostname(hostname);
    }

    /** Construct a TrustManagerImpl for the given host and port */
    public TrustManagerImpl(String hostname, int port) {
        this();
        setHostname(hostname);
        setPort(port);
    }

    /** Verify if a certificate chain is ok. In case of any failure, ask user. */
    public void checkServerTrusted(final X509Certificate[] chain, String authType) throws CertificateException {

        /*
         * The cases handled below:
         * - a chain is already stored for host:port
         *   - same certificate: if it has expired since it was accepted, ask the user again
         *   - different certificate: validate the new chain, ask the user on problems,
         *     then replace the old one
         * - the certificate is stored under another alias: ask the user on new problems,
         *   then add it under this alias as well
         * - a totally new chain: validate it, ask the user on problems, then add it
         */
        String targetname = host + ":" + port;

        /* See if the cache has our cert already. If so, check if it 
         * is still valid or no longer. */
        TrustCert trustcert = trustCertsTable.get(targetname);

        // The stored chain for this exact target is compared by its leaf certificate, chain[0].
        if (trustcert != null) {  /* cert already accepted before */
            if (trustcert.equals(chain[0])) { /* same */
                // checkValidity below may change trustcert.status in place; the copy lets a
                // refusal put it back.
                TrustCert.Status oldstatus = trustcert.status.copy(); // save for rollback
                // Evaluation order matters. If the stored status was already expired when the user
                // accepted it, checkValidity is skipped and the earlier acceptance stands.
                // Otherwise a true result from checkValidity, or a set notYet flag, also returns
                // without asking.
                if (oldstatus.expired || 
                        trustcert.checkValidity() || 
                        trustcert.status.notYet) 
                    return;

                // A null result from getOldErrors selects the generic message; a non-null result
                // selects the "expired since last time" text, and those errors are shown next to
                // the new ones.
                String[] erroldarr = trustcert.getOldErrors();
                String[] errtextarr = trustcert.getErrors(host);
                String   explain    = null;

                if (erroldarr == null)
                    explain = "Invalid certificate found while connecting to "+host+".";
                else
                    explain = "Certificate chain has expired since the last time we saw it.";

                // On refusal the saved status is restored, so the table keeps the state the user
                // originally accepted.
                if (!comm.confirm(host, explain, "Do you want to accept it", errtextarr, erroldarr)) {
                    trustcert.status = oldstatus; // restore old state
                    throw new CertificateException("Certificate chain for "+targetname+" has expired");
                }

                /* if we get here, the trustcert.status is already correct */
                updateCert(targetname, trustcert);
                return; 
            }
            else { /* trustcert exists but is different */
                // A different leaf for a known target is checked in full; the old entry is only
                // replaced after it passes or the user consents.
                TrustCert newCert = new TrustCert(chain);
                final boolean dateValid = newCert.checkValidity();
                boolean ok = newCert.checkChain();
                // The &= operator evaluates every check even after an earlier one fails, so
                // getErrors can report all problems at once.
                ok &= dateValid;
                ok &= newCert.checkHostname(host);

                if (!ok) {
                    String[] chainerr = newCert.getErrors(host);
                    String   explain = "Certificate chain for "+host+" has changed " +
                        "and is invalid.";

                    // Refusal throws before removeCert, so the old chain stays stored for this
                    // target.
                    if (!comm.confirm(host, explain, "Do you want to accept the new one and replace the old", 
                                chainerr, null))
                        throw new CertificateException("Certificate for "+targetname+" failed validation");
                }


                /* new cert is ok or accepted by the user */
                removeCert(targetname, trustcert);
                // The old TrustCert is unmapped and its alias dropped before the new one is stored
                // under the same key.
                addCert(targetname, newCert);
                return;
            }
        }

        /* check if we know of a (different) chain with this same certificate -- most likely a new virtualhost */
        trustcert = getOldCert(chain[0]);
        // Reached when the target has no entry but the leaf certificate is stored under another
        // key, for example the same certificate served under a different host name.
        if (trustcert != null) { /* found old cert -- doesn't matter if the chain exists */
            TrustCert.Status oldstatus = trustcert.status.copy(); // save for rollback
            trustcert.checkValidity();
            trustcert.checkHostname(host);

            // Accepts silently when the name check passed and the certificate is either not
            // expired now or was already expired when the user accepted it. Example: stored
            // expired=true, still expired now, so no prompt.
            if (trustcert.status.nameValid && 
                    ( !trustcert.status.expired ||
                      oldstatus.expired )) {
                // The existing TrustCert object gets a second alias and key, so later status
                // changes show under both targets.
                addCert(targetname, trustcert);
                return;
            }

            String[] erroldarr = trustcert.getOldErrors();
            String[] errtextarr = trustcert.getErrors(host);
            
            String explain = null;

            if (erroldarr == null)
                explain = "Invalid certificate found while connecting to "+host+".";
            else
                explain = "Certificate chain is known but has new problems.";

            if (!comm.confirm(host, explain, "Do you want to accept it", errtextarr, erroldarr)) {
                // Restores the status so the other aliases keep their earlier state after a
                // refusal.
                trustcert.status = oldstatus; // restore state
                throw new CertificateException("Known invalid certificate not accepted for "+targetname);
            }

            addCert(targetname, trustcert);
            return;
        }

        /* a totally new chain */
        trustcert = new TrustCert(chain);
        boolean dateValid = trustcert.checkValidity();
        boolean hostOk = trustcert.checkHostname(host) && dateValid;
        // checkChain and checkHostname both run before && can short-circuit, so the error list
        // covers every check.
        boolean ok = trustcert.checkChain() && hostOk;

        if (!ok) {
            String[] errtextarr = trustcert.getErrors(host);
            String   explain = "Invalid certificate found while connecting to "+host+".";

            if (!comm.confirm(host, explain, "Do you want to accept it", errtextarr, null))
                throw new CertificateException("Unknown invalid certificate not accepted for "+targetname);
        }

        // Reached when the chain passed all checks or the user accepted it.
        addCert(targetname, trustcert);
    }


    /**
     * Records the alias on the TrustCert and maps the key; a put on an existing key replaces the
     * earlier mapping.
     */
    private void addCert(String targetname, TrustCert trustcert) {
        trustcert.addAlias(targetname);
        trustCertsTable.put(targetname, trustcert);
    }


    /**
     * Only the alias is removed and re-added; the table is not touched because the entry is
     * already under this key.
     */
    private void updateCert(String targetname, TrustCert trustcert) {
        /* the trustcert exists, but we want the new alias added as well */
        trustcert.removeAlias(targetname);
        trustcert.addAlias(targetname);
    }


    /**
     * Reverses addCert for one key; other aliases of the same TrustCert keep their mappings.
     */
    private void removeCert(String targetname, TrustCert trustcert) {
        trustcert.removeAlias(targetname);
        trustCertsTable.remove(targetname);
    }


    /**
     * Linear scan over all keys that returns the first TrustCert equal to the given certificate,
     * or null for an empty table or no match.
     */
    private TrustCert getOldCert(X509Certificate newcert) {
        TrustCert tc = null;

        boolean found = false;
        // The found flag is needed because tc still holds the last visited entry when nothing
        // matched.
        Enumeration<String> keys = trustCertsTable.keys();
        while (keys.hasMoreElements()) {
            tc = trustCertsTable.get(keys.nextElement());
            if (tc.equals(newcert)) {
                found = true;
                break;
            }
        }

        if (found)
            return tc;
        else
            return null;
    }

    /** Accept all client certificates */
    public void checkClientTrusted(X509Certificate[] chain, String authType)
        throws CertificateException {
            // not used -- no client authentication
    }

    /** Return list of accepted issuers */
    public X509Certificate[] getAcceptedIssuers() {
        // The accepted issuers come from CertChainChecker, not from the user-accepted table.
        return CertChainChecker.getAcceptedIssuers();
    }


    /** 
     * Set the desired hostname for which to check the certificate
     * chain.
     */
    public static void setHostname(String hostname)  {
        host = hostname;
    }


    /** 
     * Set the desired TCP port to which the connection is
     * established. 
     */
    public static void setPort(int newport) {
        port = newport;
    }


    /** Set the user creditional communication system vendor. The
     * postcondition is that this TrustManager has the
     * implementation. The returned value is the _logical_ vendor
     * name, not necessarily the name of the class that implements
     * this vendor. In particular, if the vendor is not a known one,
     * StdioComm is used. */
    public static String setCommunicator(String commVendor) {
        // Without a graphical environment, stdio is forced whatever vendor is requested; otherwise
        // the name is lowercased, so "POPUP" selects the popup communicator.
        if (!GraphTools.isGraphic())
            commString = "stdio";
        else if (commVendor == null)
            commString = "stdio";
        else
            commString = commVendor.toLowerCase();

        // An unknown name still gets StdioComm, but commString keeps the unknown name, and
        // getCommunicator reports that name.
        if ("popup".equals(commString))
            comm = new TrustPopupComm();
        else if ("stdio".equals(commString))
            comm = new StdioComm();
        else
            // default for unknown vendor 
            comm = new StdioComm();
        return commString;
    }


    /** Return the name of the TrustCommunicator vendor */
    public static String getCommunicator() {
        return commString;
    }


    /** Implementation of commInterface using standard input/output */
    static class StdioComm implements TrustCommunicator {
        /**
         * Writes everything to standard error and needs errtextarr to be non-null, since it loops
         * over it; erroldarr may be null, which skips that section.
         */
        public boolean confirm(String hostname, String explain, String question,           
                String[] errtextarr, String[] erroldarr) {
            System.err.println("SECURITY PROBLEM WHILE CONNECTING TO "+hostname+"!\n "+explain);

            if (erroldarr != null) {
                System.err.println("You accepted this chain before for the following hosts/errors:");
                for (int i = 0 ; i < erroldarr.length ; i++)
                    System.err.println(" * "+erroldarr[i]);
            }

            System.err.println("It has the following problem(s):");
            for (int i = 0 ; i < errtextarr.length ; i++)
                System.err.println(" * "+errtextarr[i]);

            boolean ok = false;
            try {
                // A read failure is reported and counted as a refusal, so the caller throws
                // CertificateException.
                ok = ConsoleTools.getConfirm(question);
            }
            catch (IOException e) {
                System.err.println("Caught exception: "+e.getMessage());
                System.err.println("Not confirming validation");
                ok = false;
            }

            return ok;
        }
    }

    /** Interface to implement communication vendor */
    public static interface TrustCommunicator {
        /**
         * Implementations return true to accept the chain; false makes checkServerTrusted throw.
         */
        public boolean confirm(String hostname, String errtext, String question,        
                String[] errtextarr, String[] erroldarr);
    }
}
