/*
 * Opens a plain socket to the owner's proxy host and port; a connect IOException reaches
 * doPrivileged callers wrapped in PrivilegedActionException.
 */
package com.ibm.net.ssl.www.protocol.https;

import java.io.IOException;
import java.net.Socket;
import java.security.PrivilegedExceptionAction;

class ProxySocketAction implements PrivilegedExceptionAction {
	private final HttpsClient owner;

	ProxySocketAction(HttpsClient httpsclient) {
		owner = httpsclient;
	}

	public Object run() throws IOException {
		return new Socket(HttpsClient.proxyHostOf(owner), HttpsClient.proxyPortOf(owner));
	}
}
