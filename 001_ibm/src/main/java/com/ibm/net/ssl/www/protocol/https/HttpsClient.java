/*
 * Opens and keeps an HTTPS connection on top of the HttpClient base. getConnection either reuses a
 * cached client, keyed by URL and socket factory, or builds one whose constructor sets the proxy,
 * address and port and then calls connect(). createSocket opens a proxied or direct socket.
 * establishConnection wraps it in an SSLSocket, applies protocol and cipher-suite settings from
 * system properties, handshakes, and checks the server certificate against the URL host. session
 * is shared state: it is set after the handshake and by handshakeCompleted, and the certificate
 * accessors read it.
 */
package com.ibm.net.ssl.www.protocol.https;

import com.ibm.net.ssl.www.protocol.http.EncodingConstants;
import com.ibm.net.ssl.www.protocol.http.HttpClient;
import com.ibm.security.x509.X500Name;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class HttpsClient extends HttpClient implements HandshakeCompletedListener {

	private static final int DEFAULT_PORT = 443;

	private HostnameVerifier verifier;
	private SSLSocketFactory socketFactory;
	private String proxyHost;
	/**
	 * Zero until set: createSocket replaces zero with the property default, and setProxy turns a
	 * negative value into 443.
	 */
	private int proxyPort;
	private SSLSession session;

	protected int getDefaultPort() {
		return DEFAULT_PORT;
	}

	private String getDefaultProxyHost() {
		String s = (String) AccessController.doPrivileged(new ProxyHostAction(
				this));
		// An empty property value counts as unset, so createSocket treats it like no proxy host.
		if (s != null && s.length() == 0)
			s = null;
		return s;
	}

	private int getDefaultProxyPort() {
		// The one-slot array lets the action write the port back. It starts at 0, and
		// ProxyPortAction leaves it at 0 when its property is absent.
		int i[] = { 0 };
		AccessController.doPrivileged(new ProxyPortAction(this, i));
		// A negative port falls back to the base class default, not to this class's 443.
		if (i[0] < 0)
			i[0] = super.getDefaultPort();
		return i[0];
	}

	private String[] getEnabledCipherSuites() {
		String s = (String) AccessController
				.doPrivileged(new EnabledCipherSuitesAction(this));
		// Null or empty gives null, and establishConnection then keeps the factory's default
		// suites.
		if (s != null && !"".equals(s)) {
			Vector vector = new Vector();
			StringTokenizer stringtokenizer = new StringTokenizer(s, "");
			for (; stringtokenizer.hasMoreElements(); vector
					.addElement(stringtokenizer.nextElement()))
				;
			String values[] = new String[vector.size()];
			for (int i = 0; i < values.length; i++)
				values[i] = (String) vector.elementAt(i);
			return values;
		} else {
			return null;
		}
	}

	private String[] getEnabledProtocols() {
		String s = (String) AccessController
				.doPrivileged(new EnabledProtocolsAction(this));
		// Parsed the same way as the cipher suites; a null result keeps the socket's default
		// protocols.
		if (s != null && !"".equals(s)) {
			Vector vector = new Vector();
			StringTokenizer stringtokenizer = new StringTokenizer(s, "");
			for (; stringtokenizer.hasMoreElements(); vector
					.addElement(stringtokenizer.nextElement()))
				;
			String values[] = new String[vector.size()];
			for (int i = 0; i < values.length; i++)
				values[i] = (String) vector.elementAt(i);
			return values;
		} else {
			return null;
		}
	}

	private HostTable getNoProxyHosts() {
		String tokenizer;

		HostTable hosts = new HostTable();
		tokenizer = (String) AccessController.doPrivileged(new NoProxyHostsAction(this));

		// Each host is stored lowercased so that isNoProxyHost can look up the lowercased URL
		// host.
		if (tokenizer != null) {
			StringTokenizer stringTokenizer = new StringTokenizer(tokenizer, "",
					false);

			// An exception stops parsing and is printed; hosts added before it stay in the
			// returned table.
			try {
				do {
					if (!stringTokenizer.hasMoreTokens())
						break;
					tokenizer = stringTokenizer.nextToken();
					hosts.put(tokenizer.toLowerCase(), new Boolean(true));
				} while (true);
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}

		return hosts;
	}

	private String getSslPropertyValue() {
		String s = (String) AccessController.doPrivileged(new SslPropertyAction(this));
		// A missing or empty property falls back to a fixed decoded value.
		if (s == null || s.length() == 0)
			s = decode("");
		return s;
	}

	private HttpsClient(SSLSocketFactory sslsocketfactory, URL url)
			throws IOException {
		this(sslsocketfactory, url, null, -1);
	}

	HttpsClient(SSLSocketFactory sslsocketfactory, URL url, String proxyHost, int proxyPort)
			throws IOException {
		setSocketFactory(sslsocketfactory);
		if (proxyHost != null)
			setProxy(proxyHost, proxyPort);
		keepAlive = true;
		try {
			// hostAddress holds the resolved IP text; if the name cannot be resolved, the host
			// name itself is kept.
			hostAddress = InetAddress.getByName(url.getHost()).getHostAddress();
		} catch (UnknownHostException unknownhostexception) {
			hostAddress = url.getHost();
		}
		this.url = url;
		port = url.getPort();
		if (port == -1)
			port = getDefaultPort();
		// connect() runs last, after url, port and hostAddress are assigned.
		connect();
	}

	static HttpClient getConnection(SSLSocketFactory sslsocketfactory, URL url,
			HostnameVerifier hostnameverifier) throws IOException {
		return getConnection(sslsocketfactory, url, hostnameverifier, true);
	}

	static HttpClient getConnection(SSLSocketFactory sslsocketfactory, URL url,
			HostnameVerifier hostnameverifier, boolean useCache) throws IOException {
		return getConnection(sslsocketfactory, url, hostnameverifier,
				null, -1, useCache);
	}

	static HttpClient getConnection(SSLSocketFactory sslsocketfactory, URL url,
			HostnameVerifier hostnameverifier, String proxyHost, int proxyPort)
			throws IOException {
		return getConnection(sslsocketfactory, url, hostnameverifier, proxyHost, proxyPort,
				true);
	}

	/**
	 * A null proxyHost skips setProxy, so proxyPort stays 0 until createSocket fills it from
	 * properties.
	 */
	static HttpClient getConnection(SSLSocketFactory sslsocketfactory, URL url,
			HostnameVerifier hostnameverifier, String proxyHost, int proxyPort, boolean useCache)
			throws IOException {
		HttpsClient client = null;
		if (useCache) {
			client = (HttpsClient) HttpClient.cache.get(url,
					sslsocketfactory);
			if (client != null)
				client.reused = true;
		}
		if (client == null) {
			client = new HttpsClient(sslsocketfactory, url, proxyHost, proxyPort);
		} else {
			// For a cached client, the SecurityManager connect check is made here before url is
			// replaced with the requested one.
			SecurityManager securitymanager = System.getSecurityManager();
			if (securitymanager != null)
				securitymanager.checkConnect(url.getHost(), url.getPort());
			client.url = url;
		}
		// Set on both new and cached clients, replacing any verifier from earlier use.
		client.setHostnameVerifier(hostnameverifier);
		return client;
	}

	void setHostnameVerifier(HostnameVerifier hostnameverifier) {
		verifier = hostnameverifier;
	}

	void setSocketFactory(SSLSocketFactory sslsocketfactory) {
		socketFactory = sslsocketfactory;
	}

	void setProxy(String host, int port) {
		proxyHost = host;
		// Example: setProxy(h, -1) stores port 443.
		proxyPort = port < 0 ? getDefaultPort() : port;
	}

	SSLSocketFactory getSocketFactory() {
		return socketFactory;
	}

	private boolean isNoProxyHost() {
		HostTable hosts = getNoProxyHosts();
		// Matches the lowercased host name or, if it resolves, its IP address text. The table is
		// rebuilt from properties on every call.
		if (hosts.get(url.getHost().toLowerCase()) != null)
			return true;
		try {
			if (hosts.get(InetAddress.getByName(url.getHost()).getHostAddress()) != null)
				return true;
		} catch (UnknownHostException unknownhostexception) {
		}
		return false;
	}

	public boolean isProxied() {
		return proxyHost != null && !isNoProxyHost();
	}

	protected Socket createSocket(String host, int port) throws IOException,
			UnknownHostException {
		// Unset values are filled from properties and written back to the fields. A port of -1 is
		// not 0, so it is never replaced here.
		proxyHost = proxyHost != null ? proxyHost : getDefaultProxyHost();
		proxyPort = proxyPort != 0 ? proxyPort : getDefaultProxyPort();
		SSLSocketFactory sslsocketfactory = socketFactory;
		Socket socket;
		if (proxyHost != null && !isNoProxyHost()) {
			try {
				socket = (Socket) AccessController
						.doPrivileged(new ProxySocketAction(this));
			} catch (PrivilegedActionException e) {
				// The exception wrapped inside is cast and rethrown as IOException.
				throw (IOException) e.getException();
			}
		} else {
			socket = sslsocketfactory.createSocket(host, port);
		}
		return socket;
	}

	public void establishConnection() throws IOException, UnknownHostException {
		if (!isConnected()) {
			SSLSocketFactory sslsocketfactory = socketFactory;
			SSLSocket sslsocket;
			try {
				// A socket that is not SSL yet is layered over with autoClose true, so closing the
				// SSLSocket also closes the socket beneath it.
				if (!(socket instanceof SSLSocket))
					sslsocket = (SSLSocket) sslsocketfactory
							.createSocket(socket, hostAddress, port, true);
				else
					sslsocket = (SSLSocket) socket;
			} catch (IOException e) {
				// If layering fails, a fresh direct SSL connection to hostAddress:port is tried;
				// if that fails too, the first exception is thrown.
				try {
					sslsocket = (SSLSocket) sslsocketfactory.createSocket(
							hostAddress, port);
				} catch (IOException retryException) {
					throw e;
				}
			}
			String protocols[] = getEnabledProtocols();
			String cipherSuites[] = getEnabledCipherSuites();
			if (protocols != null)
				sslsocket.setEnabledProtocols(protocols);
			if (cipherSuites != null)
				sslsocket.setEnabledCipherSuites(cipherSuites);
			// The listener is registered before startHandshake so that the completion callback
			// updates session.
			sslsocket.addHandshakeCompletedListener(this);
			sslsocket.startHandshake();
			session = sslsocket.getSession();
			socket = sslsocket;
			try {
				String value = System.getProperties().getProperty(decode(""));
				// The configured encoding is used when the property is absent or compares at or
				// above a fixed value; otherwise the platform default is used.
				if (value == null || value.compareTo(decode("")) >= 0)
					printStream = new PrintStream(new BufferedOutputStream(
							socket.getOutputStream()), false,
							EncodingConstants.encoding);
				else
					printStream = new PrintStream(new BufferedOutputStream(
							socket.getOutputStream()), false);
			} catch (UnsupportedEncodingException uee) {
				throw new InternalError((new StringBuffer()).append(
						EncodingConstants.encoding).append(decode("")).toString());
			}
			// Verification comes after the handshake, when session holds the peer certificates.
			verifyServerCertificate(verifier);
		} else {
			// Already connected: only session is refreshed, and socket must be an SSLSocket here.
			session = ((SSLSocket) socket).getSession();
		}
	}

	/**
	 * Accepts the server when the URL host matches the first peer certificate through IP or DNS
	 * subject alternative names, or through the common name when neither kind is present.
	 * Otherwise a cipher-suite marker or the HostnameVerifier may accept it, and when all of these
	 * fail the connection is torn down with an IOException.
	 */
	private void verifyServerCertificate(HostnameVerifier hostnameverifier)
			throws IOException {
		boolean foundAltName = false;

		String host = url.getHost();
		if (host != null && host.startsWith("") && host.endsWith(""))
			host = host.substring(1, host.length() - 1);


		try {
			Certificate peerCertificates[] = session.getPeerCertificates();

			X509Certificate certificate = null;
			// Only the first certificate is checked; a non-X.509 certificate jumps to the fallback
			// checks.
			if (peerCertificates[0] instanceof X509Certificate) {
				certificate = (X509Certificate) peerCertificates[0];
			} else {
				throw new SSLPeerUnverifiedException("");
			}

			Collection collection = null;

			String value = System.getProperties().getProperty(decode(""));
			if (value == null || value.compareTo(
					decode("")) >= 0)
				collection = certificate.getSubjectAlternativeNames();

			if (collection != null) {
				for (Iterator iterator = collection.iterator(); iterator
						.hasNext();) {
					List list = (List) iterator.next();
					Integer type = (Integer) list.get(0);
					// Type 7 entries are IP addresses compared ignoring case; type 2 entries are
					// DNS names that go through matchesHostname.
					if (type.intValue() == 7) {
						String ipAddress = (String) list.get(1);
						if (host.equalsIgnoreCase(ipAddress))
							return;
						// Any IP or DNS entry, matching or not, rules out the common-name check.
						// For example, a single DNS entry naming another host means the CN is
						// never consulted.
						foundAltName = true;
					} else if (type.intValue() == 2) {
						String dnsName = ((String) list.get(1)).toLowerCase();
						if (matchesHostname(host, dnsName))
							return;
						foundAltName = true;
					}
				}

			}
			if (!foundAltName) {
				Principal principal = certificate.getSubjectDN();
				X500Name x500name = new X500Name(principal.getName());
				String commonName = x500name.getCommonName();
				if (matchesHostname(host, commonName))
					return;
			}
		} catch (SSLPeerUnverifiedException sslpeerunverifiedexception) {
		} catch (CertificateParsingException certificateparsingexception) {
		}
		// Reached when no name matched or when the certificate could not be read, because both
		// caught exceptions fall through to here.
		String cipherSuite = session.getCipherSuite();
		if (cipherSuite != null && cipherSuite.indexOf(decode("")) != -1)
			return;
		if (hostnameverifier != null && hostnameverifier.verify(host, session))
			return;
		else {
			// The socket is closed and the session invalidated before throwing, so the rejected
			// connection is not left usable.
			socket.close();
			session.invalidate();
			throw new IOException((new StringBuffer())
					.append(decode("")).append(url.getHost())
					.append("").toString());
		}
	}

	/**
	 * Lowercases both strings and compares them label by label; the label counts must be equal.
	 * Within a label, the pattern is cut at each marker: every piece must appear in order in the
	 * host label, with each search starting after the previous match, and the part after the last
	 * marker must end what remains. With pieces p1, p2 and tail t, the label x p1 y p2 z t
	 * matches. Any exception returns false.
	 */
	private boolean matchesHostname(String host, String pattern) {
		try {
			String lowerHost = host.toLowerCase();

			String lowerPattern = pattern.toLowerCase();
			StringTokenizer hostTokens = new StringTokenizer(lowerHost, "");
			StringTokenizer patternTokens = new StringTokenizer(lowerPattern, "");

			if (hostTokens.countTokens() != patternTokens.countTokens())
				return false;
			do {
				if (!hostTokens.hasMoreTokens())
					break;
				String hostLabel = hostTokens.nextToken();
				String patternLabel = patternTokens.nextToken();
				String empty = "";
				String rest = patternLabel;
				int i = rest.indexOf("");
				while (i != -1) {
					String segment = rest.substring(0, i);
					rest = rest.substring(i + 1);
					int j;
					if ((j = hostLabel.indexOf(segment)) == -1)
						return false;
					hostLabel = hostLabel.substring(j + segment.length());
					i = rest.indexOf("");
				}
				if (i >= 0 || hostLabel.endsWith(rest))
					continue;
				return false;
			} while (true);
			return true;
		} catch (Exception exception) {
			return false;
		}
	}

	/**
	 * Stores the client under the same URL and factory pair that getConnection looks up.
	 */
	protected void cacheConnection() {
		HttpClient.cache.put(url, socketFactory, this);
	}

	/**
	 * These accessors read session, so establishConnection must have run first.
	 */
	String getCipherSuite() {
		return session.getCipherSuite();
	}

	public Certificate[] getLocalCertificates() {
		return session.getLocalCertificates();
	}

	Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
		return session.getPeerCertificates();
	}

	javax.security.cert.X509Certificate[] getPeerCertificateChain()
			throws SSLPeerUnverifiedException {
		return session.getPeerCertificateChain();
	}

	/**
	 * Keeps session current after each completed handshake on the socket.
	 */
	public void handshakeCompleted(HandshakeCompletedEvent handshakecompletedevent) {
		session = handshakecompletedevent.getSession();
	}

	public String getProxyHost() {
		if (!isProxied())
			return null;
		else
			return proxyHost;
	}

	/**
	 * Returns the raw field even when getProxyHost reports null for a host on the no-proxy list.
	 */
	public int getProxyPort() {
		return proxyPort;
	}

	static String proxyHostOf(HttpsClient httpsclient) {
		return httpsclient.proxyHost;
	}

	static int proxyPortOf(HttpsClient httpsclient) {
		return httpsclient.proxyPort;
	}

	// XOR each character with a key that repeats every five positions
	private static String decode(String s) {
		// Index 6 gives 6 % 5 = 1 and key 0xf.
		char[] chars = s.toCharArray();
		int length = chars.length;
		int i = 0;
		while (i < length) {
			int key;
			switch (i % 5) {
			case 0:
				key = 0xb;
				break;

			case 1:
				key = 0xf;
				break;

			case 2:
				key = 0x36;
				break;

			case 3:
				key = 0x67;
				break;

			default:
				key = 0x73;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}

		return new String(chars);
	}

}
