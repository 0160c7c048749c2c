/*
 * Holds the charset name used to turn request text into bytes.
 */
package com.ibm.net.ssl.www.protocol.http;

public class EncodingConstants {
	public static final String encoding = "ISO-8859-1";
}
