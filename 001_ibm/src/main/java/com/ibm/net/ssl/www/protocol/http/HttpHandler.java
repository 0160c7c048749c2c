/*
 * An abstract URLStreamHandler that adds no members of its own.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.net.URLStreamHandler;

public abstract class HttpHandler extends URLStreamHandler {
}
