/*
 * HTTPS connection whose client comes from HttpsClient.getConnection with the default SSL socket
 * factory, hostname verifier and the handler's proxy settings. getInputStream connects if needed,
 * sends the fields in headers once and stores the response head.
 */
package com.ibm.net.ssl.www.protocol.https;

import com.ibm.net.ssl.www.protocol.http.HttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

class HttpsURLConnectionImpl extends AbstractHttpsConnection {

	private final Handler handler;
	private HttpClient http;
	private InputStream inputStream;

	HttpsURLConnectionImpl(URL url, Handler handler) {
		super(url);
		this.handler = handler;
	}

	public void connect() throws IOException {
		if (connected)
			return;
		http = HttpsClient.getConnection(HttpsURLConnection.getDefaultSSLSocketFactory(), url,
				HttpsURLConnection.getDefaultHostnameVerifier(), handler.proxyHost, handler.proxyPort);
		http.establishConnection();
		connected = true;
	}

	public InputStream getInputStream() throws IOException {
		// Later calls return the same stream without sending the request again.
		if (inputStream == null) {
			connect();
			HttpHeaders response = new HttpHeaders();
			inputStream = http.send(headers, response);
			setHeaders(response);
		}
		return inputStream;
	}
}
