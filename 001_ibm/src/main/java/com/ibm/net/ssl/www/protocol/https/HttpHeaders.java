package com.ibm.net.ssl.www.protocol.https;

import java.util.ArrayList;

/*
 * Header fields in order, each a {key, value} pair; a response's status line
 * stands first with a null key.
 */
class HttpHeaders extends ArrayList<String[]> {

	void set(String name, String value) {
		for (String[] field : this) {
			if (name.equalsIgnoreCase(field[0])) {
				field[1] = value;
				return;
			}
		}
		add(new String[] { name, value });
	}

	String get(String name) {
		for (int i = size() - 1; i >= 0; i--)
			if (name.equalsIgnoreCase(get(i)[0]))
				return get(i)[1];
		return null;
	}

	String getKey(int n) {
		return n < size() ? get(n)[0] : null;
	}

	String getValue(int n) {
		return n < size() ? get(n)[1] : null;
	}
}
