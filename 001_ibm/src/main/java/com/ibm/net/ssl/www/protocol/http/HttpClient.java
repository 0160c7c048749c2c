/*
 * Runs HTTP/1.0 GET exchanges over sockets that subclasses create, optionally through a proxy
 * CONNECT tunnel, and keeps idle connections in one static cache keyed by host, port and factory.
 * The order is connect, then the subclass's establishConnection, then send. send writes to
 * printStream, which this class never sets, so a subclass must set it. send parses the response
 * head and returns a body stream. Reading a persistent body to its end hands the connection to
 * cacheConnection, and closing it early closes the socket.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.URL;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class HttpClient {

	protected static final KeepAliveCache cache = new KeepAliveCache();

	protected boolean keepAlive;
	protected boolean reused;
	protected String hostAddress;
	protected URL url;
	protected int port;
	protected Socket socket;
	protected PrintStream printStream;
	private InputStream serverInput;

	protected int getDefaultPort() {
		return 80;
	}

	protected abstract Socket createSocket(String host, int port) throws IOException;

	public abstract boolean isProxied();

	public abstract void establishConnection() throws IOException;

	protected abstract void cacheConnection();

	public boolean isConnected() {
		return reused;
	}

	public String getNonProxyHosts() {
		return (String) AccessController.doPrivileged(new HttpNonProxyHostsAction(this));
	}

	protected void connect() throws IOException {
		socket = createSocket(hostAddress, port);
		// Through a proxy, the socket goes to the proxy's address, and a CONNECT for the URL's
		// host and port asks the proxy to relay bytes before any request is sent.
		if (isProxied()) {
			OutputStream out = socket.getOutputStream();
			out.write(("CONNECT " + url.getHost() + ":" + port + " HTTP/1.0\r\n\r\n")
					.getBytes(EncodingConstants.encoding));
			out.flush();
			InputStream in = socket.getInputStream();
			String status = readLine(in);
			while (readLine(in).length() > 0)
				;
			// The proxy's header lines are read and dropped first, so no tunnel reply bytes remain
			// on the stream. "HTTP/1.1 200 Connection established" passes this check, while a 407
			// reply closes the socket and throws.
			if (!status.matches("HTTP/\\d\\.\\d 200\\b.*")) {
				socket.close();
				throw new IOException("Proxy refused the tunnel: " + status);
			}
		}
	}

	/*
	 * Sends a GET for the current URL with the given header fields and reads
	 * the response head into response, the status line first with a null key.
	 */
	public InputStream send(List<String[]> request, List<String[]> response) throws IOException {
		// An empty file part becomes "/", and the Host field always carries the port, even the
		// default one.
		printStream.print("GET " + (url.getFile().length() == 0 ? "/" : url.getFile())
				+ " HTTP/1.0\r\nHost: " + url.getHost() + ":" + port
				+ "\r\nConnection: keep-alive\r\n");
		for (String[] field : request)
			printStream.print(field[0] + ": " + field[1] + "\r\n");
		printStream.print("\r\n");
		printStream.flush();
		// One buffered stream is kept per socket, so bytes read ahead past one response stay
		// available for the next request on a reused connection.
		if (serverInput == null)
			serverInput = new BufferedInputStream(socket.getInputStream());
		String status;
		try {
			status = readLine(serverInput);
		} catch (EOFException e) {
			// A reused keep-alive socket may have been closed by the server while idle. In that
			// case it is replaced once: reused and serverInput are cleared so the new socket gets
			// a fresh buffer, and the request is sent again. Because reused is now false, a second
			// end-of-stream propagates.
			if (!reused)
				throw e;
			socket.close();
			reused = false;
			serverInput = null;
			connect();
			establishConnection();
			return send(request, response);
		}
		response.add(new String[] { null, status });
		long length = -1;
		String connection = null;
		for (String line; (line = readLine(serverInput)).length() > 0;) {
			int colon = line.indexOf(':');
			if (colon < 0)
				continue;
			String[] field = { line.substring(0, colon).trim(), line.substring(colon + 1).trim() };
			response.add(field);
			if (field[0].equalsIgnoreCase("Content-Length"))
				length = Long.parseLong(field[1]);
			else if (field[0].equalsIgnoreCase("Connection"))
				connection = field[1];
		}
		// The body is kept open for reuse only when its length is known and the server agreed: an
		// explicit "Connection: keep-alive", or no Connection field on an HTTP/1.1 status.
		// "HTTP/1.0 200 OK" with Content-Length 10 and no Connection field is not persistent.
		boolean persistent = keepAlive && length >= 0 && (connection == null
				? status.startsWith("HTTP/1.1") : connection.equalsIgnoreCase("keep-alive"));
		return new ResponseStream(length, persistent);
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c; (c = in.read()) != '\n';) {
			if (c < 0)
				throw new EOFException();
			line.append((char) c);
		}
		int end = line.length();
		// Only one trailing CR is removed, so both CRLF and bare LF line ends are accepted.
		return line.substring(0, end > 0 && line.charAt(end - 1) == '\r' ? end - 1 : end);
	}

	/*
	 * The response body: ends after Content-Length bytes, or at the end of the
	 * stream when there is none. A persistent connection read to its end goes
	 * back to the keep-alive cache.
	 */
	private class ResponseStream extends InputStream {
		private long remaining;
		private final boolean persistent;

		ResponseStream(long length, boolean persistent) {
			remaining = length;
			this.persistent = persistent;
			// An empty body has nothing to read, so a persistent connection goes back to the cache
			// at once.
			if (remaining == 0 && persistent)
				cacheConnection();
		}

		public int read() throws IOException {
			byte[] one = new byte[1];
			return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			if (remaining == 0)
				return -1;
			// A remaining value of -1 means the length is unknown, and reads run until the server
			// closes the stream.
			int n = serverInput.read(b, off, remaining < 0 ? len : (int) Math.min(len, remaining));
			if (n > 0 && remaining > 0) {
				remaining -= n;
				if (remaining == 0 && persistent)
					cacheConnection();
			}
			return n;
		}

		public void close() throws IOException {
			// The socket survives only if the body was fully read on a persistent connection,
			// because it has then already been cached.
			if (remaining != 0 || !persistent)
				socket.close();
		}
	}

	/*
	 * Idle connections by host, port and socket factory; a client taken out is
	 * no longer idle.
	 */
	protected static final class KeepAliveCache {
		private final Map<List<Object>, List<HttpClient>> idle = new HashMap<List<Object>, List<HttpClient>>();

		public synchronized HttpClient get(URL url, Object factory) {
			// Arrays.asList compares its elements, so equal host, port and factory find the same
			// list. URL.getPort gives -1 when no port is written, so a URL with an explicit
			// default port uses a different key. The most recently added client is taken and
			// removed, so two callers never get the same one.
			List<HttpClient> clients = idle.get(Arrays.asList(url.getHost(), url.getPort(), factory));
			return clients == null || clients.isEmpty() ? null : clients.remove(clients.size() - 1);
		}

		public synchronized void put(URL url, Object factory, HttpClient client) {
			idle.computeIfAbsent(Arrays.asList(url.getHost(), url.getPort(), factory),
					key -> new ArrayList<HttpClient>()).add(client);
		}
	}
}
