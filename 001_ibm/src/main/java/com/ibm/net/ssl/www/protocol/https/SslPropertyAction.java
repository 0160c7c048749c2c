package com.ibm.net.ssl.www.protocol.https;

import java.security.PrivilegedAction;

/*
 * Reads as not set, so the caller's default stands.
 */
class SslPropertyAction implements PrivilegedAction {
	private final HttpsClient owner;

	SslPropertyAction(HttpsClient httpsclient) {
		owner = httpsclient;
	}

	public Object run() {
		return null;
	}
}
