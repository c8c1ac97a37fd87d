/*
 * Matches a host name against a server certificate by the TLS rules: an IP address literal
 * matches only an iPAddress subjectAltName; any other host matches a dNSName subjectAltName,
 * case-insensitively, where "*" may stand for the whole leftmost label only; a certificate with no
 * dNSName entry is matched on the most specific CN of its subject instead.
 */
package nl.weltelin.slcshttps.trust;

import java.net.InetAddress;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public class HostnameChecker
{
	/* type of check: TLS server names */
	public static final byte TYPE_TLS = 1;

	/* subjectAltName types */
	private static final int ALTNAME_DNS = 2;
	private static final int ALTNAME_IP = 7;

	private static final HostnameChecker tlsChecker = new HostnameChecker();

	private HostnameChecker() {
	}

	public static HostnameChecker getInstance(byte type) {
		if (type != TYPE_TLS)
			throw new IllegalArgumentException("Unknown host name check type " + type);
		return tlsChecker;
	}

	/**
	 * Check that the certificate is valid for the host name
	 *
	 * @throws CertificateException when it does not match
	 */
	public void match(String hostname, X509Certificate cert) throws CertificateException {
		boolean ok;
		if (isIpAddress(hostname))
			ok = matchIp(hostname, cert);
		else
			ok = matchDns(hostname, cert);
		if (!ok)
			throw new CertificateException("No name matching " + hostname + " found in certificate "
					+ cert.getSubjectX500Principal().getName());
	}

	private static boolean isIpAddress(String host) {
		return host.indexOf(':') >= 0 || host.matches("\\d{1,3}(\\.\\d{1,3}){3}");
	}

	private static boolean matchIp(String host, X509Certificate cert) throws CertificateException {
		try {
			InetAddress addr = InetAddress.getByName(host);
			Collection<List<?>> altNames = cert.getSubjectAlternativeNames();
			if (altNames != null)
				for (List<?> altName : altNames)
					if (((Integer)altName.get(0)) == ALTNAME_IP &&
							addr.equals(InetAddress.getByName((String)altName.get(1))))
						return true;
		} catch (java.net.UnknownHostException e) {
			throw new CertificateException("Invalid IP address " + host, e);
		}
		return false;
	}

	private static boolean matchDns(String host, X509Certificate cert) throws CertificateException {
		Collection<List<?>> altNames = cert.getSubjectAlternativeNames();
		boolean hasDns = false;
		if (altNames != null) {
			for (List<?> altName : altNames) {
				if (((Integer)altName.get(0)) == ALTNAME_DNS) {
					hasDns = true;
					if (matchName(host, (String)altName.get(1)))
						return true;
				}
			}
		}
		if (hasDns)
			return false;

		/* no dNSName: use the most specific CN, which comes last in the rdn list */
		String cn = null;
		try {
			for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns())
				if ("CN".equalsIgnoreCase(rdn.getType()))
					cn = rdn.getValue().toString();
		} catch (javax.naming.InvalidNameException e) {
			throw new CertificateException("Invalid subject name", e);
		}
		return cn != null && matchName(host, cn);
	}

	private static boolean matchName(String host, String pattern) {
		host = host.toLowerCase();
		pattern = pattern.toLowerCase();
		if (pattern.startsWith("*.")) {
			/* the wildcard stands for exactly the leftmost label */
			int dot = host.indexOf('.');
			return dot > 0 && host.substring(dot).equals(pattern.substring(1));
		}
		return host.equals(pattern);
	}
}
