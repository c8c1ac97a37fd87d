/*
 * Holds a server certificate chain whose element 0 is the certificate being judged, and checks
 * that chain for date validity, a host name match and chain validation. Date and name results go
 * into one scratch Status that each check overwrites. addAlias stores a snapshot of that Status
 * under a name so earlier results can be reported later, while the chain result lives in fields
 * shared by all aliases. checkValidity should run before checkChain, because it computes
 * chainLastDate, the date at which the chain is validated. getErrors describes the current state,
 * and getOldErrors describes the stored aliases.
 */
package nl.weltelin.slcshttps.trust;

import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class TrustCert
{
	/* the host name checker for TLS */
	static HostnameChecker hostnameChecker = HostnameChecker.getInstance(HostnameChecker.TYPE_TLS);

	private X509Certificate x509Cert = null;

	/* X.509 chain */
	private X509Certificate[] x509Chain;

	/* known aliases */
	protected Hashtable<String, Status> knownAliases = new Hashtable<String, Status>();

	/* status variables used as temporary variables */
	protected Status status = new Status();


	/* extremes in the chain */
	protected int chainFirstIdx = -1;
	/**
	 * Index and time of the latest notBefore and the earliest notAfter across the chain; a -1
	 * index means setExtremes has not run.
	 */
	protected Date chainFirstDate;
	protected long chainFirstMSec;
	protected int chainLastIdx = -1;
	protected Date chainLastDate;
	protected long chainLastMSec;

	/**
	 * -2 means not yet checked or an unexpected failure, -1 a failure not tied to one certificate,
	 * and 0 or more the failing certificate, or 0 after success. A non-null chainError is what
	 * marks failure.
	 */
	protected int chainErrorIdx = -2;
	protected String chainError = null;

	private TrustCert() {

	}

	/**
	 * The array must be non-empty, since element 0 becomes the certificate used for equality and
	 * host name checks.
	 */
	public TrustCert(X509Certificate[] x509Chain) {
		this();
		setCertChain(x509Chain);
	}

	private void setCertChain(X509Certificate[] x509Chain) {
		this.x509Chain = x509Chain;
		this.x509Cert = x509Chain[0];
	}

	/**
	 * Both overloads compare only the leaf certificate, not the rest of the chain.
	 */
	public boolean equals(TrustCert cert) {
		return x509Cert.equals(cert.x509Cert);
	}

	public boolean equals(X509Certificate cert) {
		return x509Cert.equals(cert);
	}

	/**
	 * Check if date over extremes in certificates in the chain
	 */
	public boolean checkValidity() throws CertificateException {
		// Extremes are computed on first use and then cached, because the chain is set only at
		// construction.
		if (chainFirstIdx == -1 || chainLastIdx == -1)
			setExtremes();

		/* get current time, check validity for it */
		long now = (new Date()).getTime();

		/* initialise error state */
		status.expired = status.notYet = false;

		/* check extremes.
		 * Note one could argue that we only accept a before of the first
		 * certificate and an expiration time of the last, but that would
		 * assume we deal with a simple chain. This approach is not
		 * perfectly clean but it will allow any types of chain to be
		 * used. */

		/* check if we didn't reach time of latest before */
		if (now < chainFirstMSec) {
			// Example: notBefore values 100 and 300 with notAfter values 900 and 700 give a window
			// of 300 to 700, so now = 200 is not yet valid and now = 800 is expired.
			status.notYet = true;
		}

		/* check if we didn't pass earliest expiration time */
		if (now > chainLastMSec) {
			status.expired = true;
		}

		return (!status.expired && !status.notYet);
	}

	/**
	 * Perform checking of host name with cn= of certificate names
	 *
	 * @param hostname string to check againt
	 * @return \c true if valid, \c false if not valid
	 * @throws CertificateException upon failure
	 */
	public boolean checkHostname(String hostname) throws CertificateException {
		// A CertificateException from the checker means no match and yields false; any other
		// exception is wrapped and rethrown, also leaving nameValid false.
		try {
			/* Perform hostname checking */
			hostnameChecker.match(hostname, x509Cert);
			status.nameValid = true;
		} catch (CertificateException e) {
			/* This is a valid exception, hostname was false,
			 * no need to print the stack trace this exception */
			status.nameValid = false;
		} catch (Exception e) {
			/* All other exceptions are bound to throw new ones.
			 * Mark error for the certificate and throw */
			status.nameValid = false;
			throw new CertificateException("Error processing hostname check: " + e.getMessage());
		}
		return status.nameValid;
	}

	/**
	 * Check the certificate chain, asking for the signers
	 * @return true if chain is valid
	 */
	public boolean checkChain() throws CertificateException {

		// Validates at chainLastDate, which stays null until checkValidity or setExtremes has run.
		try {
			/* perform the validation of the chain */
			CertChainChecker.validate(x509Chain, chainLastDate);
			chainErrorIdx = 0;
			chainError = null;
		} catch (CertPathValidatorException e) {
			/* This is a valid exception, chain is invalid, save status */
			chainErrorIdx = e.getIndex();
			chainError = e.getMessage();
			// An empty message still marks failure, because success is judged by chainError being
			// null.
			if (chainError == null) chainError = "";
		} catch (Exception e) {
			/* All other exceptions are bound to throw new ones.
			 * Mark error for the certificate and throw */
			chainErrorIdx = -2;
			chainError = "Error processing certificate chain: " + e.getMessage();
			throw new CertificateException("Error processing certificate chain: " + e.getMessage());
		}

		/* success if no issues with chain on the certificate */
		return (chainError == null);
	}


	/**
	 * Get certificate status for an alias
	 *
	 * @param alias alias to look up status for
	 * @return status of \p null if not found
	 */
	public Status getStatus(String alias) {
		return knownAliases.get(alias);
	}

	/**
	 * Add an alias with a copy of the current status to the aliases
	 * hash table for the certificate
	 */
	public void addAlias(String alias) {
		// Stores a snapshot so later checks do not alter it; adding an alias again replaces its
		// entry.
		knownAliases.put(alias, status.copy());
	}

	/**
	 * Remove a name from the aliases and status list
	 */
	public void removeAlias(String alias) {
		knownAliases.remove(alias);
	}


	/**
	 * Determine the extremes in the certificate chain
	 */
	protected void setExtremes() throws CertificateException {

		if (x509Cert == null || x509Chain == null)
			throw new CertificateException("Certificate or chain is not yet set");

		/* initialise, set extremes from first certificate */
		chainFirstIdx = 0;
		chainFirstDate = x509Chain[0].getNotBefore();
		chainFirstMSec = chainFirstDate.getTime();
		chainLastIdx = 0;
		chainLastDate = x509Chain[0].getNotAfter();
		chainLastMSec = chainLastDate.getTime();

		/* run through the rest of the chain */
		for (int i=1; i<x509Chain.length; i++) {

			/* set chainFirstMSec to the latest "valid from" time */
			Date f = x509Chain[i].getNotBefore();
			long m = f.getTime();
			// Strict comparisons keep the lowest index when two times tie.
			if (m > chainFirstMSec) {
				chainFirstIdx = i;
				chainFirstMSec = m;
				chainFirstDate = f;
			}

			/* set chainLastMSec to earliest expiration time */
			Date l = x509Chain[i].getNotAfter();
			m = l.getTime();
			if (m < chainLastMSec) {
				chainLastIdx = i;
				chainLastMSec = m;
				chainLastDate = l;
			}

		}
	}

	/**
	 * Get the reason of alias status as a string and return it
	 * or \p null when the certificate is valid for that alias
	 * @param alias alias to return information about
	 * @return error string or \p null when there are none
	 */
	protected String getAliasErrors(String alias) {
		// The alias must already be known, or stat is null. chainError is not stored per alias, so
		// a chain failure is reported for every alias. Example: a snapshot with a host mismatch
		// and an expired chain gives "alias: hostname doesn't match, expired chain".
		Status stat = getStatus(alias);
		StringBuffer buf = new StringBuffer();
		boolean hasErrors = false;

		if (!stat.nameValid) {
			buf.append("hostname doesn't match");
			hasErrors = true;
		}

		if (stat.expired) {
			buf.append(hasErrors?", expired chain":"expired chain");
			hasErrors = true;
		}

		if (stat.notYet) {
			buf.append(hasErrors?", not-yet-valid chain":"not-yet-valid chain");
			hasErrors = true;
		}

		if (chainError != null) {
			buf.append(hasErrors?", cert chain failed":"cert chain failed");
			hasErrors = true;
		}

		if (hasErrors)
			return alias + ": " + buf.toString();
		return null;
	}

	/**
	 * Return the error messages for each of the aliases
	 */
	protected String[] getOldErrors() {
		Vector<String> a = new Vector<String>();
		String errstr;

		Enumeration<String> e = knownAliases.keys();
		while (e.hasMoreElements()) {
			errstr = getAliasErrors(e.nextElement());
			if (errstr != null)
				a.add(errstr);
		}
		int n = a.size();
		// Returns null rather than an empty array when no alias has errors.
		if (n == 0) return null;
		String[] aa = new String[n];
		a.toArray(aa);
		return aa;
	}

	/**
	 * Return the error messages for the current status and the given hostname
	 */
	protected String[] getErrors(String hostname) {
		// Always returns an array, which is empty when every check passed.
		Vector<String> a = new Vector<String>();

		if (!status.nameValid) {
			a.add("Host \"" + hostname + "\" is not valid for certificate");
		}

		if (status.expired) {
			a.add("Certificate chain expired " + chainLastDate.toString() +
						" (cert no. " + chainLastIdx + ")");
		}

		if (status.notYet) {
			a.add("Certificate chain is not yet valid " + chainFirstDate.toString() +
					" (cert no. " + chainFirstIdx + ")");
		}

		// -2 is skipped because that case already threw from checkChain; -1 leaves out the
		// certificate number.
		if (chainErrorIdx != -2 && chainError != null) {
			a.add( "Certificate chain failed validation" +
					((chainErrorIdx == -1)?
					 ": ":
					 " (cert no. " + chainErrorIdx + "): "
					)
					+ chainError );
		}
		String[] aa = new String[a.size()];
		a.toArray(aa);
		return aa;
	}

	protected class Status {
		public boolean nameValid;
		public boolean expired;
		public boolean notYet;

		public Status copy() {
			return copy(null);
		}

		/**
		 * Copies into the given status, or into a new one when to is null, and returns that
		 * target.
		 */
		public Status copy(Status to) {
			Status st = (to == null) ? new Status() : to;
			st.nameValid = nameValid;
			st.expired = expired;
			st.notYet = notYet;
			return st;
		}
	}

}
