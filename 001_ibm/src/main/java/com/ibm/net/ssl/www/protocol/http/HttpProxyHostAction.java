/*
 * Returns the value of one system property from run(). The key string is built by decode's XOR
 * with a five-value cycle, and the HttpClient passed in is kept in owner.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

class HttpProxyHostAction implements PrivilegedAction {
	private final HttpClient owner;

	HttpProxyHostAction(HttpClient httpclient) {
		owner = httpclient;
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
			// Example: index 3 uses 0x44, and index 8 gives 8 % 5 = 3, so it uses 0x44 again.
			switch (i % 5) {
			case 0:
				key = 0x1F;
				break;

			case 1:
				key = 0x16;
				break;

			case 2:
				key = 0x4F;
				break;

			case 3:
				key = 0x44;
				break;

			default:
				key = 0x18;
				break;
			}

			chars[i] = (char) (chars[i] ^ key);
			i++;
		}

		return new String(chars);

	}
}
