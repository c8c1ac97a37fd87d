/*
 * Wraps an HttpURLConnection opened from a URL and forwards the remaining calls to it, so callers
 * can use it like an ordinary HttpsURLConnection. For https targets, the constructor installs a
 * class-wide TLS socket factory built around TrustManagerImpl and an accept-all hostname verifier.
 * It then passes the target host and port to TrustManagerImpl and checks the client certificate
 * expiry before returning. Expiry handling, the warn window and the user-prompt channel (console
 * or popup) are class-wide state read from system properties in the static initializer, and static
 * setters can change them later. Host and port are pushed to TrustManagerImpl again at connect and
 * cleared at disconnect, because that class holds a single target for all connections.
 */
package nl.weltelin.slcshttps.trust;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ContentHandlerFactory;
import java.net.FileNameMap;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import nl.weltelin.slcshttps.gui.GraphTools;
import nl.weltelin.slcshttps.gui.HttxClientPopupComm;
import nl.weltelin.slcshttps.util.ConsoleTools;

/**
 * Wrapper around an HttpURLConnection that sets up its own SSL socket
 * factory and hostname verifier for https connections, passes the target
 * host and port to the TrustManagerImpl, and checks the expiration of the
 * client certificate. All other calls are delegated to the wrapped
 * connection.
 */
public class HttxURLConnection extends HttpsURLConnection
{
	/* The HTTP(S) implementation of this object */
	private HttpURLConnection httpImpl = null;

	/* used to set the default socket factory */
	private static SSLSocketFactory defaultSSLSocketFactory;
	/**
	 * False only when the warn property is exactly "false"; while false, checkClientExpire skips
	 * all expiry handling and always allows the connection.
	 */
	private static boolean clientExpireWarn;
	/**
	 * Warn window in milliseconds before the expiry date; 0 disables the almost-expired notice.
	 */
	private static long clientExpireWarnTime;

	/**
	 * System property names, read once by the static initializer below.
	 */
	private static final String EXPIREPROP = "nl.weltelin.slcshttps.httxclientwarn";
	private static final String EXPIRETIMEPROP = "nl.weltelin.slcshttps.httxclientwarntime";
	private static final String COMMPROP = "nl.weltelin.slcshttps.comm";

	/**
	 * Set by setClientExpireDate; while null, checkClientExpire always returns true.
	 */
	private static Date clientExpireDate = null;
	/**
	 * Each flag makes its prompt appear at most once per expiry date; setClientExpireDate clears
	 * both.
	 */
	private static boolean clientExpireWarnAcknowl;
	private static boolean clientExpireAcknowl;
	/** The answer to the expired question, kept for the same expiry date. */
	private static boolean clientExpireAccepted;

	/**
	 * Name chosen by setCommunicator and the handler that checkClientExpire uses to ask or warn
	 * the user.
	 */
	private static String commString = null;
	private static HttxClientCommunicator comm = null;


	/**
	 * Precreate the default SSLSocketFactory based on the
	 * given trust manager (initialised in SSLContext)
	 * and the necessary properties.  Also setup the expire
	 * time.
	 */
	static {
		/* determine how popups/dialogs are done */
		setCommunicator(System.getProperty(COMMPROP));

		/* set expiration */
		setExpire(System.getProperty(EXPIREPROP));

		/* set expire warning time */
		setExpireWarnTime(System.getProperty(EXPIRETIMEPROP));

		// A RuntimeException thrown from a static initializer makes class loading fail with
		// ExceptionInInitializerError, so no HttxURLConnection can be created if the TLS context
		// cannot be built.
		try {
			/* create the SSLContext for the given managers */
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// Null key managers and a null random source leave those to the JSSE defaults; the
			// single TrustManagerImpl is the only trust manager the context consults.
			sslContext.init(null, new TrustManager[]{
				new TrustManagerImpl()
			}, null);

			/* retrieve the socket factory and set it */
			defaultSSLSocketFactory = sslContext.getSocketFactory();
		}
		catch (Exception e) {
			throw new RuntimeException("Cannot get a SocketFactory for given managers", e);
		}
	}

	/**
	 * Static initializers run in textual order, so this is assigned after the block above, which
	 * does not use it; the one instance is shared by all connections and returned by both getters.
	 */
	private static HostnameVerifier hostVerifier = new HostnameVerifier() {
		public boolean verify(String urlHostname, SSLSession sess) {
			/* we don't decide here, but later in the trustmanager */
			return true;
		}
	};

	/**
	 * url is read from the wrapped connection; hostName and portNumber are set only for https, and
	 * ssl decides whether connect touches TrustManagerImpl.
	 */
	private URL url;
	private String hostName;
	private int portNumber;
	private boolean ssl;

	/**
	 * Create using the address of the base class
	 * (is there a way to do that without calling super?)
	 */
	public HttxURLConnection(HttpURLConnection httpImpl) throws IOException {
		// The base URL is left null, and getURL and the other accessors are overridden to read the
		// wrapped connection instead, so httpImpl must be assigned before getURL is called below.
		super(null);
		this.httpImpl = httpImpl;

		/* check the protocol */
		url = getURL();
		if ("https".equals(url.getProtocol())) {
			ssl = true;
		}
		else {
			/* plain http: object does not need to do much work */
			ssl = false;
			// Plain http skips the socket factory, the verifier, the trust manager setup and the
			// expiry check entirely.
			return;
		}

		/*
		 * setup our own socket factory with trust manager
		 * and hostname verifier
		 */
		setSSLSocketFactory(defaultSSLSocketFactory);
		((HttpsURLConnection)this.httpImpl).setHostnameVerifier(hostVerifier);

		hostName = url.getHost();
		portNumber = url.getPort();
		if (portNumber == -1)
			portNumber = url.getDefaultPort();

		// Set here as well as in connect, because the wrapped connection can also connect on its
		// own, for example from getInputStream, without passing through connect below.
		TrustManagerImpl.setHostname(hostName);
		TrustManagerImpl.setPort(portNumber);

		/* Check for client certificate expiration */
		if (!checkClientExpire())
			throw new IOException("Client Certificate has expired");
	}

	/**
	 * Create using a URL, will open the connection
	 */
	public HttxURLConnection(URL url) throws IOException {
		// The opened connection is cast, so a URL whose handler does not return an
		// HttpURLConnection fails with ClassCastException.
		this((HttpURLConnection)url.openConnection());
	}

	/**
	 * Open a connection to the specified URL
	 * @param url URL to open a connection to
	 * @return object that should eventually connect to the URL
	 */
	public static HttxURLConnection openConnection(URL url) throws IOException {
		return new HttxURLConnection(url);
	}

	/**
	 * Connect to the specified URL
	 *
	 * @throws IOException when connection fails
	 */
	public void connect() throws IOException {
		/* tell the trust manager which host we are talking to */
		if (ssl) {
			// Set again because TrustManagerImpl keeps one class-wide host and port, which any
			// connection constructed after this one would have replaced.
			TrustManagerImpl.setHostname(hostName);
			TrustManagerImpl.setPort(portNumber);
		}
		/* make the HTTP connection */
		httpImpl.connect();
	}

	/**
	 * Disconnect from the URL
	 */
	public void disconnect() {
		// The wrapped connection is closed first, then the trust manager target is cleared; there
		// is no ssl check, so plain http connections clear it too.
		httpImpl.disconnect();

		/* clean up, we are no longer talking to anybody */
		TrustManagerImpl.setHostname(null);
		TrustManagerImpl.setPort(1);
	}

	/**
	 * Set the effective SSL socket factory that is used
	 * for setting up a new SSL connection
	 * @param sf socket factory
	 */
	public static void setDefaultSSLSocketFactory(SSLSocketFactory sf) {
		// Only connections constructed after this call pick up the new factory, since the
		// constructor reads it once.
		defaultSSLSocketFactory = sf;
	}

	/**
	 * Get the effective SSL socket factory that is used
	 * for setting up a new SSL connection
	 * @return sf socket factory
	 */
	public static SSLSocketFactory getDefaultSSLSocketFactory() {
		return defaultSSLSocketFactory;
	}

	/**
	 * This function has no effect, to make things work we don't
	 * do host checking in javax.net.ssl, rather in our own
	 * trust/validation manager model. Only instance call
	 */
	public void setHostnameVerifier(HostnameVerifier verifier) {
	}

	/**
	 * Ignored like the instance setter, so the shared accept-all verifier cannot be replaced.
	 */
	public static void setDefaultHostnameVerifier(HostnameVerifier verifier) {
	}

	/**
	 * Maybe call getHostnameVerifier in hostVerifier?
	 */
	@Override
	public HostnameVerifier getHostnameVerifier() {
		// Returns the shared verifier rather than asking the wrapped connection; for https the
		// constructor installs that same verifier there.
		return hostVerifier;
	}

	public static HostnameVerifier getDefaultHostnameVerifier() {
		return hostVerifier;
	}

	/**
	 * Check if the client certificate has expired and ask what to do if it is within
	 * a certain timerange. This may actually not return true and disconnect the
	 * connection.
	 * @return \c true or false if the connnection should continue or not, when it
	 * should not it can be reallowed by setting another client certificate.
	 */
	public static boolean checkClientExpire() {
		// Example with a warn time of 86400 seconds: clientExpireWarnTime is 86,400,000 ms, so
		// from one day before clientExpireDate the user gets one almost-expired notice, and once
		// the date has passed the user is asked once whether to continue.
		if (!clientExpireWarn || clientExpireDate == null)
			return true;

		long now = (new Date()).getTime();
		long exp = clientExpireDate.getTime();

		if (now > exp) {
			/* we should ask for expiration acceptance */
			if (!clientExpireAcknowl) {
				// The flag is set before asking, so later calls for the same date return the same
				// answer without asking again, until setClientExpireDate resets it.
				clientExpireAcknowl = true;
				// The user's answer becomes the result, and the constructor turns false into an
				// IOException.
				clientExpireAccepted = comm.expired("Your certificate has <I>expired</I>, do you still want to continue?");
			}
			return clientExpireAccepted;
		}

		/* now check if we need to warn the user */
		if (clientExpireWarnTime > 0 && now > exp - clientExpireWarnTime) {
			/* warn the user that things will expire soon */

			if (!clientExpireWarnAcknowl) {
				clientExpireWarnAcknowl = true;
				// This is a notice only, and the connection proceeds whatever the communicator
				// does.
				comm.almostexpired("Your certificate will <I>expire</I>: " + clientExpireDate.toString());
			}
		}
		return true;
	}

	/**
	 * A null date turns expiry handling off. Clearing both flags lets the prompts appear again for
	 * a new date.
	 */
	public static void setClientExpireDate(Date exp) {
		clientExpireDate = exp;
		clientExpireWarnAcknowl = false;
		clientExpireAcknowl = false;
	}

	public static Date getClientExpireDate() {
		return clientExpireDate;
	}

	public static void setExpire(String e) {
		// Any value except the exact lowercase string "false", including null, enables expiry
		// handling.
		if (e!= null && e.equals("false"))
			clientExpireWarn = false;
		else
			clientExpireWarn = true;
	}

	public static boolean getExpire() {
		return clientExpireWarn;
	}

	public static void setExpireWarnTime(String time) {
		// The property is given in seconds and stored in milliseconds; null, unparseable or
		// negative input gives 0, which disables the warning. For example, " 3600 " is trimmed and
		// becomes 3,600,000.
		if (time == null) {
			clientExpireWarnTime = 0;
		}
		else {
			try {
				clientExpireWarnTime= 1000*Long.parseLong(time.trim());
				if (clientExpireWarnTime < 0)
					clientExpireWarnTime = 0;
			} catch (NumberFormatException e) {
				clientExpireWarnTime = 0;
			}
		}
	}

	public static long getExpireWarnTime() {
		return clientExpireWarnTime;
	}

	/**
	 * Without a graphical environment the console is forced, whatever was requested. The value is
	 * lowercased, so "POPUP" selects the popup handler. Unrecognised names also use the console,
	 * yet the stored and returned name is the requested one.
	 */
	public static String setCommunicator(String comm) {
		if (!GraphTools.isGraphic())
			commString = "stdio";
		else if (comm == null)
			commString = "stdio";
		else
			commString = comm.toLowerCase();

		if ("popup".equals(commString))
			HttxURLConnection.comm = new HttxClientPopupComm();
		else if ("stdio".equals(commString))
			HttxURLConnection.comm = new StdioComm();
		else
			HttxURLConnection.comm = new StdioComm();
		return commString;
	}

	public static String getCommunicator() {
		return commString;
	}

	/*
	 * ==========================================================================
	 * Proxy HttpsURLConnection functions
	 * ==========================================================================
	 */

    public void setSSLSocketFactory(SSLSocketFactory sf) {
		((HttpsURLConnection)httpImpl).setSSLSocketFactory(sf);
	}

    /**
     * Each proxy in this group casts httpImpl, so it works only for https URLs; on plain http the
     * cast throws ClassCastException.
     */
    public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
		return ((HttpsURLConnection)httpImpl).getServerCertificates();
	}

    public SSLSocketFactory getSSLSocketFactory() {
		return ((HttpsURLConnection)httpImpl).getSSLSocketFactory();
	}

    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
		return ((HttpsURLConnection)httpImpl).getPeerPrincipal();
	}

    public Principal getLocalPrincipal() {
		return ((HttpsURLConnection)httpImpl).getLocalPrincipal();
	}

    public Certificate[] getLocalCertificates() {
		return ((HttpsURLConnection)httpImpl).getLocalCertificates();
	}

    public String getCipherSuite() {
		return ((HttpsURLConnection)httpImpl).getCipherSuite();
	}

	/**
	 * These static members act on the shared URLConnection-wide settings rather than on the
	 * wrapped instance.
	 */
	public static void setFileNameMap(FileNameMap map) {
		HttpsURLConnection.setFileNameMap(map);
	}

	public static synchronized FileNameMap getFileNameMap() {
		return HttpsURLConnection.getFileNameMap();
	}

	public static void setDefaultAllowUserInteraction(boolean defaultallowuserinteraction) {
		HttpsURLConnection.setDefaultAllowUserInteraction(defaultallowuserinteraction);
	}

	public static boolean getDefaultAllowUserInteraction() {
		return HttpsURLConnection.getDefaultAllowUserInteraction();
	}

	public static void setFollowRedirects(boolean set) {
		HttpsURLConnection.setFollowRedirects(set);
	}

	public static boolean getFollowRedirects() {
		return HttpsURLConnection.getFollowRedirects();
	}

    public static synchronized void setContentHandlerFactory(ContentHandlerFactory fac) {
		HttpsURLConnection.setContentHandlerFactory(fac);
	}

    public static String guessContentTypeFromStream(InputStream is) throws java.io.IOException {
		return HttpsURLConnection.guessContentTypeFromStream(is);
	}

    public static String guessContentTypeFromName(String fname) {
		return HttpsURLConnection.guessContentTypeFromName(fname);
	}

    /**
     * Identity methods defer to the wrapped connection, so a wrapper hashes and prints like the
     * connection it wraps.
     */
    public int hashCode() {
		return httpImpl.hashCode();
	}


    public boolean equals(Object obj) {
		return httpImpl.equals(obj);
	}

    public String toString() {
		return httpImpl.toString();
	}

    public void setUseCaches(boolean usecaches) {
		httpImpl.setUseCaches(usecaches);
	}

    public void setRequestProperty(String field, String newValue) {
		httpImpl.setRequestProperty(field, newValue);
	}

    public void setReadTimeout(int timeout) {
		httpImpl.setReadTimeout(timeout);
	}

    public void setIfModifiedSince(long ifmodifiedsince) {
		httpImpl.setIfModifiedSince(ifmodifiedsince);
	}

    public void setDoOutput(boolean dooutput) {
		httpImpl.setDoOutput(dooutput);
	}

    public void setDoInput(boolean doinput) {
		httpImpl.setDoInput(doinput);
	}

    public void setDefaultUseCaches(boolean defaultusecaches) {
		httpImpl.setDefaultUseCaches(defaultusecaches);
	}

    public void setConnectTimeout(int timeout) {
		httpImpl.setConnectTimeout(timeout);
	}

    public void setAllowUserInteraction(boolean allowuserinteraction) {
		httpImpl.setAllowUserInteraction(allowuserinteraction);
	}

    public boolean getUseCaches() {
		return httpImpl.getUseCaches();
	}

    public URL getURL() {
		return httpImpl.getURL();
	}

    public String getRequestProperty(String field) {
		return httpImpl.getRequestProperty(field);
	}

    public Map<String,List<String>> getRequestProperties() {
		return httpImpl.getRequestProperties();
	}

    public int getReadTimeout() {
		return httpImpl.getReadTimeout();
	}

    /**
     * Streams come straight from the wrapped connection, which connects by itself if needed
     * without going through connect here.
     */
    public OutputStream getOutputStream() throws IOException {
		return httpImpl.getOutputStream();
	}

    public long getLastModified() {
		return httpImpl.getLastModified();
	}

    public InputStream getInputStream() throws IOException {
		return httpImpl.getInputStream();
	}

    public long getIfModifiedSince() {
		return httpImpl.getIfModifiedSince();
	}

    public Map<String,List<String>> getHeaderFields() {
		return httpImpl.getHeaderFields();
	}

    public int getHeaderFieldInt(String name, int Default) {
		return httpImpl.getHeaderFieldInt(name, Default);
	}

    public String getHeaderField(String name) {
		return httpImpl.getHeaderField(name);
	}

    public long getExpiration() {
		return httpImpl.getExpiration();
	}

    public boolean getDoOutput() {
		return httpImpl.getDoOutput();
	}

    public boolean getDoInput() {
		return httpImpl.getDoInput();
	}

    public boolean getDefaultUseCaches() {
		return httpImpl.getDefaultUseCaches();
	}

    public long getDate() {
		return httpImpl.getDate();
	}

    public String getContentType() {
		return httpImpl.getContentType();
	}

    public int getContentLength() {
		return httpImpl.getContentLength();
	}

    public String getContentEncoding() {
		return httpImpl.getContentEncoding();
	}

    public Object getContent(Class[] classes) throws java.io.IOException {
		return httpImpl.getContent(classes);
	}

    public Object getContent() throws java.io.IOException {
		return httpImpl.getContent();
	}

    public int getConnectTimeout() {
		return httpImpl.getConnectTimeout();
	}

    public boolean getAllowUserInteraction() {
		return httpImpl.getAllowUserInteraction();
	}

    public void addRequestProperty(String field, String newValue) {
		httpImpl.addRequestProperty(field, newValue);
	}

	/*
	 * ==========================================================================
	 * Proxy HttpURLConnection functions
	 * ==========================================================================
	 */

    public boolean usingProxy() {
		return httpImpl.usingProxy();
	}

    public void setRequestMethod(String method) throws ProtocolException {
		httpImpl.setRequestMethod(method);
	}

    public void setInstanceFollowRedirects(boolean followRedirects) {
		httpImpl.setInstanceFollowRedirects(followRedirects);
	}

    public void setFixedLengthStreamingMode(int contentLength) {
		httpImpl.setFixedLengthStreamingMode(contentLength);
	}

    public void setChunkedStreamingMode(int chunkLength) {
		httpImpl.setChunkedStreamingMode(chunkLength);
	}

    public String getResponseMessage() throws IOException {
		return httpImpl.getResponseMessage();
	}

    public int getResponseCode() throws IOException {
		return httpImpl.getResponseCode();
	}

    public String getRequestMethod() {
		return httpImpl.getRequestMethod();
	}

    public Permission getPermission() throws IOException {
		return httpImpl.getPermission();
	}

    public boolean getInstanceFollowRedirects() {
		return httpImpl.getInstanceFollowRedirects();
	}

    public String getHeaderFieldKey(int n) {
		return httpImpl.getHeaderFieldKey(n);
	}

    public long getHeaderFieldDate(String name, long Default) {
		return httpImpl.getHeaderFieldDate(name, Default);
	}

    public String getHeaderField(int n) {
		return httpImpl.getHeaderField(n);
	}

    public InputStream getErrorStream() {
		return httpImpl.getErrorStream();
	}

	/* --------------------------------------------------------------------------
	 * Communicator to perform communication with the user.
	 * -------------------------------------------------------------------------- */
    public interface HttxClientCommunicator {

		/**
		 * Ask the user to continue if the certificate expired or not.
		 *
		 * @param msg message to print
		 * @return \c false if connection should terminate, \c true otherwise
		 */
		public boolean expired(String msg);

		/**
		 * Print a message if the certificate is about to expire
		 * @param msg message to print
		 */
		public void almostexpired(String msg);
	}

	/**
	 * Console handler, used when there is no graphical environment or when popup was not
	 * requested.
	 */
	static class StdioComm implements HttxClientCommunicator {

		/**
		 * Ask the user to continue if the certificate expired or not.
		 *
		 * @param msg message to print
		 * @return \c false if connection should terminate, \c true otherwise
		 */
		public boolean expired(String msg) {
			/* Strip all tags */
			msg = "WARNING:\n " + msg.replaceAll("</*I>", " ");

			/* ask in the console */
			try {
				// The stripping above matches <I> and </I>, turning "has <I>expired</I>," into
				// "has  expired ,"; the console answer is returned directly.
				return ConsoleTools.getConfirm(msg);
			} catch (IOException e) {
				System.err.println("Caught exception: " + e.getMessage());
				System.err.println("Not confirming validation");
				// A failed console read counts as refusal, so the constructor then fails with
				// IOException.
				return false;
			}
		}

		/**
		 * Print a message if the certificate is about to expire
		 * @param msg message to print
		 */
		public void almostexpired(String msg) {
			/* Strip all tags */
			msg = msg.replaceAll("</*I>", " ");
			// Written to standard error without waiting for any input.
			System.err.println("WARNING:\n " + msg);
		}
	}
}
