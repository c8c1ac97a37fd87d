/*
 * Validates a server certificate chain with PKIX against the issuers of the JDK's default trust
 * store (the one the javax.net.ssl.trustStore property names, else the JDK's cacerts), at a date
 * given by the caller and without revocation checking.
 */
package nl.weltelin.slcshttps.trust;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CertChainChecker
{
	/**
	 * Validate the chain (element 0 the server's certificate) at the given date
	 *
	 * @throws java.security.cert.CertPathValidatorException when the chain does not validate
	 */
	public static void validate(X509Certificate[] chain, Date date) throws GeneralSecurityException {
		Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
		for (X509Certificate issuer : getAcceptedIssuers())
			anchors.add(new TrustAnchor(issuer, null));

		PKIXParameters params = new PKIXParameters(anchors);
		params.setRevocationEnabled(false);
		params.setDate(date);

		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		CertPathValidator.getInstance("PKIX").validate(cf.generateCertPath(Arrays.asList(chain)), params);
	}

	/**
	 * Return the issuers of the default trust store
	 */
	public static X509Certificate[] getAcceptedIssuers() {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore)null);
			for (TrustManager tm : tmf.getTrustManagers())
				if (tm instanceof X509TrustManager)
					return ((X509TrustManager)tm).getAcceptedIssuers();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Cannot read the default trust store", e);
		}
		return new X509Certificate[0];
	}
}
