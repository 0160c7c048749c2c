/*
 * Returns the system property that holds the enabled cipher suites, or null. HttpsClient calls it
 * through AccessController.doPrivileged and splits the result into suite names.
 */
package com.ibm.net.ssl.www.protocol.https;

import java.security.PrivilegedAction;

class EnabledCipherSuitesAction implements PrivilegedAction {
	private final HttpsClient owner;

	EnabledCipherSuitesAction(HttpsClient httpsclient) {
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
			// Index 9 gives 9 % 5 = 4 and uses the default key 0x1c. Applying decode twice gives
			// back the input, because XOR undoes itself.
			switch (i % 5) {
			case 0:
				key = 0x1e;
				break;

			case 1:
				key = 0x5c;
				break;

			case 2:
				key = 0x38;
				break;

			case 3:
				key = 0x75;
				break;

			default:
				key = 0x1c;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}

		return new String(chars);
	}
}
