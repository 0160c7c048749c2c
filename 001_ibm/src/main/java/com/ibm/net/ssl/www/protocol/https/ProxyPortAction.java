/*
 * Writes a proxy port into slot 0 of the caller's array when a system property is present, and
 * returns null from run(). HttpsClient then reads the slot.
 */
package com.ibm.net.ssl.www.protocol.https;

import java.security.PrivilegedAction;

class ProxyPortAction implements PrivilegedAction {
	private final int port[];
	private final HttpsClient owner;

	ProxyPortAction(HttpsClient httpsclient, int result[]) {
		owner = httpsclient;
		port = result;
	}

	public Object run() {
		// With the property absent, port[0] keeps its earlier value, which is 0 from
		// getDefaultProxyPort. When the property is present, it gets the integer property, or 80
		// when that is missing or invalid.
		if (System.getProperties().getProperty(decode("")) != null)
			port[0] = Integer.getInteger(decode(""),
					80).intValue();
		return null;
	}

	// XOR each character with a key that repeats every five positions
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		int length = chars.length;
		int i = 0;
		while (i < length) {
			int key;
			switch (i % 5) {
			case 0:
				key = 110;
				break;

			case 1:
				key = 25;
				break;

			case 2:
				key = 66;
				break;

			case 3:
				key = 68;
				break;

			default:
				key = 94;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		return new String(chars);
	}

}
