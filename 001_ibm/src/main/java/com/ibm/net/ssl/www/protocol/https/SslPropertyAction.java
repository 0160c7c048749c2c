package com.ibm.net.ssl.www.protocol.https;

import java.security.PrivilegedAction;

/*
 * Which property this reads is not known here, so it reads as not set and the
 * caller's default stands.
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
