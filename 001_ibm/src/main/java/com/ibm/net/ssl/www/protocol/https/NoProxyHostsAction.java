package com.ibm.net.ssl.www.protocol.https;

import java.security.PrivilegedAction;

/*
 * The hosts reached without the proxy: https: shares the list of http:.
 */
class NoProxyHostsAction implements PrivilegedAction {
	private final HttpsClient owner;

	NoProxyHostsAction(HttpsClient httpsclient) {
		owner = httpsclient;
	}

	public Object run() {
		return owner.getNonProxyHosts();
	}
}
