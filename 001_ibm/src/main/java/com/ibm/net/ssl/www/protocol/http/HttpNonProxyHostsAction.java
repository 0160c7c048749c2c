/*
 * Reads one system property and returns its value, or null, as the result of run(). The property
 * key comes from decode, which XORs the stored string against a five-entry key cycle.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

class HttpNonProxyHostsAction implements PrivilegedAction {
	private final HttpClient owner;

	HttpNonProxyHostsAction(HttpClient httpclient) {
		owner = httpclient;
	}

	/**
	 * Returns the property as an Object because PrivilegedAction here is the raw type.
	 */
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
			// The position picks the key: index 7 gives 7 % 5 = 2 and key 0x46, and index 4 falls
			// to the default key 0x4.
			switch (i % 5) {
			case 0:
				key = 0x42;
				break;

			case 1:
				key = 0x4E;
				break;

			case 2:
				key = 0x46;
				break;

			case 3:
				key = 0x78;
				break;

			default:
				key = 0x4;
				break;
			}

			chars[i] = (char) (chars[i] ^ key);
			i++;
		}

		return new String(chars);
	}
}
