/*
 * Returns the system property that names the enabled SSL protocols, or null. HttpsClient runs it
 * with doPrivileged and sets the parsed names on the socket only when the result is non-empty.
 */
package com.ibm.net.ssl.www.protocol.https;

import java.security.PrivilegedAction;

class EnabledProtocolsAction implements PrivilegedAction {
	private final HttpsClient owner;

	EnabledProtocolsAction(HttpsClient httpsclient) {
		owner = httpsclient;
	}

	public Object run() {
		return System.getProperties().getProperty(decode(""));
	}

	// XOR each character with a key that repeats every five positions
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		int length = chars.length;
		int i = 0;
		while (i < length) {
			int key;
			// Example: index 2 uses key 23, and index 12 gives 12 % 5 = 2, so it uses the same
			// key.
			switch (i % 5) {
			case 0:
				key = 35;
				break;

			case 1:
				key = 110;
				break;

			case 2:
				key = 23;
				break;

			case 3:
				key = 11;
				break;

			default:
				key = 73;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		return new String(chars);
	}
}
