/*
 * URL stream handler that reports 443 as its default port and opens each URL as an
 * HttpsURLConnectionImpl bound to this handler. It also carries an optional proxy host and port.
 */
package com.ibm.net.ssl.www.protocol.https;

import com.ibm.net.ssl.www.protocol.http.HttpHandler;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class Handler extends HttpHandler {

	protected String proxyHost;
	protected int proxyPort;

	protected int getDefaultPort() {
		return 443;
	}

	public Handler() {
		proxyHost = null;
		// A proxyPort of -1 means that no proxy port was given.
		proxyPort = -1;
	}

	public Handler(String proxyHost, int proxyPort) {
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}

	protected URLConnection openConnection(URL url) throws IOException {
		return new HttpsURLConnectionImpl(url, this);
	}

}
