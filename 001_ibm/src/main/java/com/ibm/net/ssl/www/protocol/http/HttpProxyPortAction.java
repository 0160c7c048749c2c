/*
 * Writes a proxy port into the first slot of a caller-supplied array and returns null from run().
 * The caller reads the port from that array afterwards, so the array must have at least one
 * element.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

class HttpProxyPortAction implements PrivilegedAction {
	private final int[] port;

	private final HttpClient owner;

	HttpProxyPortAction(HttpClient httpclient, int[] result) {
		owner = httpclient;
		port = result;
	}

	public Object run() {
		// Both branches take the integer property with default 80, so port[0] ends up as the
		// parsed value, or 80 when that property is missing or not an integer.
		if (System.getProperties().getProperty(decode("")) != null) {
			port[0] = Integer.getInteger(decode(""),
					80).intValue();
		} else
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
			// Index 5 wraps to 5 % 5 = 0 and reuses key 0x60.
			switch (i % 5) {
			case 0:
				key = 0x60;
				break;

			case 1:
				key = 0x7C;
				break;

			case 2:
				key = 0x62;
				break;

			case 3:
				key = 0x37;
				break;

			default:
				key = 0x1D;
				break;
			}

			chars[i] = (char) (chars[i] ^ key);
			i++;
		}

		return new String(chars);

	}
}
