/*
 * Returns one system property that HttpsClient uses as its default proxy host. HttpsClient runs it
 * through doPrivileged and treats an empty value as null.
 */
package com.ibm.net.ssl.www.protocol.https;

import java.security.PrivilegedAction;

class ProxyHostAction implements PrivilegedAction {
	private final HttpsClient owner;

	ProxyHostAction(HttpsClient httpsclient) {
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
			// Index 4 and index 2 both use key 3, so the key cycle repeats one value.
			switch (i % 5) {
			case 0:
				key = 102;
				break;

			case 1:
				key = 67;
				break;

			case 2:
				key = 3;
				break;

			case 3:
				key = 27;
				break;

			default:
				key = 3;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}

		return new String(chars);
	}
}
