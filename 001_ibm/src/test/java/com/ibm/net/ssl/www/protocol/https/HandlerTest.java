/*
 * Tests an HTTPS URL handler against a JDK HttpsServer on loopback that uses a self-signed
 * certificate, which makeCertificate creates once per class with keytool. One SSLContext is shared
 * by the server's configurator and is also installed as the HttpsURLConnection default socket
 * factory, and the handler's connections use that factory, as swapping it in the untrusted test
 * shows. startServer gives each test a fresh server whose reply body echoes the client's source
 * port and its X-Req header, so tests can see connection reuse and sent headers. Two tests run
 * their own raw peers instead: an idle-closing TLS server and a CONNECT proxy.
 */
package com.ibm.net.ssl.www.protocol.https;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManagerFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/* Each test runs against its own HttpsServer on loopback whose certificate the client trusts. */
class HandlerTest {
	private static SSLContext trusted;
	private HttpsServer server;

	@BeforeAll
	static void makeCertificate(@TempDir Path dir) throws Exception {
		Path store = dir.resolve("test.p12");
		char[] password = "changeit".toCharArray();
		// Runs the JDK's own keytool to put a 2048-bit RSA key with a self-signed certificate,
		// valid for 2 days, into a PKCS12 file in the temporary directory; its output is
		// discarded.
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
				"-validity", "2", "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "changeit")
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Setup fails if keytool runs past 60 seconds or exits nonzero, since no later step can
		// load keys without the store.
		assertTrue(keytool.waitFor(60, TimeUnit.SECONDS) && keytool.exitValue() == 0);
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(store)) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// Trusting the same keystore that holds the server's key makes the self-signed certificate
		// accepted on the client side.
		tmf.init(keys);
		trusted = SSLContext.getInstance("TLS");
		trusted.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		// Handler connections take this JVM-wide default, so it must be set before any test opens
		// a URL.
		HttpsURLConnection.setDefaultSSLSocketFactory(trusted.getSocketFactory());
	}

	@BeforeEach
	void startServer() throws IOException {
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(trusted));
		server.createContext("/", exchange -> {
			// The source port identifies the TCP connection used, and X-Req shows whether a
			// request property arrived (null if absent), e.g. port=51234 req=sent.
			byte[] body = ("port=" + exchange.getRemoteAddress().getPort() + " req="
					+ exchange.getRequestHeaders().getFirst("X-Req")).getBytes(ISO_8859_1);
			exchange.getResponseHeaders().set("X-Test", "yes");
			// A known body length lets the client read to the end of the response, which the reuse
			// test needs for the connection to be kept.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@AfterEach
	void stopServer() {
		server.stop(0);
	}

	private URL url(Handler handler) throws IOException {
		// Passing the handler to the URL constructor binds the URL to that instance instead of a
		// handler looked up by protocol name.
		return new URL("https", "127.0.0.1", server.getAddress().getPort(), "/x", handler);
	}

	private static String read(URLConnection connection) throws IOException {
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), ISO_8859_1);
		}
	}

	@Test
	void getGivesBodyStatusLineAndFieldsByIndex() throws Exception {
		URLConnection connection = url(new Handler()).openConnection();
		assertTrue(read(connection).startsWith("port="));
		// Index 0 is the status line: it has no key, and its value is the whole line.
		assertNull(connection.getHeaderFieldKey(0));
		assertEquals("HTTP/1.1 200 OK", connection.getHeaderField(0));
		// Scans keys from index 1 until X-Test or the end of the fields, ignoring case since a
		// header name's case need not survive the trip.
		int n = 1;
		while (connection.getHeaderFieldKey(n) != null && !connection.getHeaderFieldKey(n).equalsIgnoreCase("X-Test"))
			n++;
		assertEquals("yes", connection.getHeaderField(n));
		// the names these two look up are hidden (empty): no field answers them
		assertEquals(-1, connection.getContentLength());
		assertEquals("", connection.getContentType());
	}

	@Test
	void handlerPackagePropertyServesHttpsUrls() throws Exception {
		// With this property set, a URL made without a handler looks for an https.Handler class
		// under the named package.
		System.setProperty("java.protocol.handler.pkgs", "com.ibm.net.ssl.www.protocol");
		try {
			URLConnection connection = new URL("https://127.0.0.1:" + server.getAddress().getPort() + "/x").openConnection();
			assertInstanceOf(HttpsURLConnectionImpl.class, connection);
			assertTrue(read(connection).startsWith("port="));
		} finally {
			System.clearProperty("java.protocol.handler.pkgs");
		}
	}

	@Test
	void requestPropertiesGoOutOnlyBeforeConnecting() throws Exception {
		URLConnection connection = url(new Handler()).openConnection();
		assertThrows(NullPointerException.class, () -> connection.setRequestProperty(null, "v"));
		connection.setRequestProperty("X-Req", "sent");
		// Reading connects and sends the header, which the body then echoes back as req=sent.
		assertTrue(read(connection).endsWith("req=sent"));
		// Once the request has gone out, setting a property throws IllegalAccessError.
		assertThrows(IllegalAccessError.class, () -> connection.setRequestProperty("X-Req", "late"));
	}

	@Test
	void secondRequestReusesTheConnectionOfAResponseReadToItsEnd() throws Exception {
		// The first word of the body is port=N for the client's source port; an equal word on the
		// second request means the same TCP connection carried it.
		String first = read(url(new Handler()).openConnection()).split(" ")[0];
		assertEquals(first, read(url(new Handler()).openConnection()).split(" ")[0]);
		URLConnection unread = url(new Handler()).openConnection();
		// Closing the stream before reading the body keeps the connection out of reuse, so the
		// next request reports another source port.
		unread.getInputStream().close();
		assertNotEquals(first, read(url(new Handler()).openConnection()).split(" ")[0]);
	}

	@Test
	void requestOnACachedConnectionTheServerClosedGoesOutAgainOnANewOne() throws Exception {
		try (ServerSocket listener = trusted.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				while (!listener.isClosed())
					try (Socket socket = listener.accept()) {
						// The timeout makes a read throw after 200 ms of silence, and
						// try-with-resources then closes the socket, so a kept-alive connection
						// goes dead.
						socket.setSoTimeout(200); // closes a connection idle for 200 ms
						InputStream in = socket.getInputStream();
						StringBuilder head = new StringBuilder();
						// Answers each time a blank line ends a header block, then clears the
						// buffer so that each of several requests on one connection gets a reply.
						for (int c; (c = in.read()) >= 0;)
							if (head.append((char) c).toString().endsWith("\r\n\r\n")) {
								socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes(ISO_8859_1));
								head.setLength(0);
							}
					} catch (IOException e) {
					}
			}).start();
			URL url = new URL("https", "127.0.0.1", listener.getLocalPort(), "/x", new Handler());
			assertEquals("ok", read(url.openConnection()));
			// 500 ms is past the 200 ms idle limit, so the cached connection is closed before the
			// second request is sent, and that request succeeds only if it is resent on a new
			// connection.
			Thread.sleep(500);
			assertEquals("ok", read(url.openConnection()));
		}
	}

	@Test
	void proxyGivenToTheHandlerTunnelsTheRequest() throws Exception {
		// A plain listener; the TLS handshake passes through the proxy as opaque bytes.
		try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			CompletableFuture<String> connect = CompletableFuture.supplyAsync(() -> tunnel(proxy));
			Handler handler = new Handler("127.0.0.1", proxy.getLocalPort());
			assertTrue(read(url(handler).openConnection()).startsWith("port="));
			assertEquals("CONNECT 127.0.0.1:" + server.getAddress().getPort(), connect.get(10, TimeUnit.SECONDS));
		}
	}

	/* A one-connection CONNECT proxy: answers the request line's host and port, then relays both ways. */
	private static String tunnel(ServerSocket proxy) {
		try {
			Socket client = proxy.accept();
			client.setSoTimeout(10000);
			InputStream in = client.getInputStream();
			StringBuilder head = new StringBuilder();
			// Reading one byte at a time stops right after the blank line, so the client's TLS
			// bytes that follow stay in the stream for the relay.
			for (int c; !head.toString().endsWith("\r\n\r\n") && (c = in.read()) >= 0;)
				head.append((char) c);
			String[] target = head.toString().split(" ")[1].split(":");
			Socket origin = new Socket(target[0], Integer.parseInt(target[1]));
			InputStream back = origin.getInputStream();
			// The client starts its TLS handshake only after this reply, so the reply must go out
			// before relaying starts.
			client.getOutputStream().write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes(ISO_8859_1));
			new Thread(() -> relay(in, origin)).start();
			new Thread(() -> relay(back, client)).start();
			return head.substring(0, head.lastIndexOf(" HTTP/"));
		} catch (IOException e) {
			return e.toString();
		}
	}

	private static void relay(InputStream from, Socket to) {
		// Closing the destination once the source ends passes the end of stream on to the other
		// side.
		try (to) {
			from.transferTo(to.getOutputStream());
		} catch (IOException e) {
		}
	}

	@Test
	void untrustedServerCertificateIsRefused() throws Exception {
		// A context initialized with nulls uses the platform's default trust, which lacks the
		// keytool certificate.
		SSLContext defaults = SSLContext.getInstance("TLS");
		defaults.init(null, null, null);
		HttpsURLConnection.setDefaultSSLSocketFactory(defaults.getSocketFactory());
		try {
			assertThrows(SSLHandshakeException.class, () -> read(url(new Handler()).openConnection()));
		} finally {
			// Restoring the shared factory keeps later tests working.
			HttpsURLConnection.setDefaultSSLSocketFactory(trusted.getSocketFactory());
		}
	}
}
