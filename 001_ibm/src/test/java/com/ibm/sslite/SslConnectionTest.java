/*
 * Runs SslSocket clients against SslServerSocket listeners on loopback in the same JVM, with one
 * accepted connection per listener. server() and client() build the option sets, serve runs the
 * accepting side on its own thread and hands back its socket through a Future, and ECHO with
 * roundTrip checks that bytes come back unchanged. Tests vary the protocol version, cipher suite
 * and verifyPeer setting, check what close does to each side's streams, and check that reads do
 * not block on an incomplete record. refused checks that a handshake with no common ground fails
 * on both sides with an alert.
 */
package com.ibm.sslite;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.*;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * SSL 3.0 and TLS 1.0 connections between our own SslServerSocket and SslSocket over loopback.
 */
class SslConnectionTest {

    /**
     * Paths are relative to the working directory, so the tests must run from the project root.
     */
    static byte[] data(String name) throws IOException {
        return Files.readAllBytes(Paths.get("src/test/resources/certs", name));
    }

    /** Options with an RSA server key entry. */
    static CipherSuites server() throws IOException {
        CipherSuites options = new CipherSuites();
        // A certificate with its private key is an entry the server can present.
        options.addManager(new Certificate2(data("rsa.der"), data("rsa.key"), null));
        return options;
    }

    /** Options that trust the test CA. */
    static CipherSuites client() throws IOException {
        CipherSuites options = new CipherSuites();
        // Without a key, the CA certificate serves only as something to trust.
        options.addManager(new Certificate2(data("ca.der"), null));
        return options;
    }

    /** Runs a server that accepts one connection and hands it to the body, on its own thread. */
    static Future<SslSocket> serve(SslServerSocket listener, Peer body) {
        // try-with-resources closes the listener after the single accept; the socket is returned
        // once the body finishes.
        return Executors.newSingleThreadExecutor().submit(() -> {
            try (SslServerSocket l = listener) {
                SslSocket socket = (SslSocket) l.accept();
                body.run(socket);
                return socket;
            }
        });
    }

    interface Peer {
        void run(SslSocket socket) throws Exception;
    }

    /**
     * Echoes every byte back until the peer closes. A write sends its records at once; no flush follows it, since with
     * a reader thread the peer's close_notify, sent as soon as it has the echo, may already have closed the writer.
     */
    static final Peer ECHO = socket -> {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 once the peer has closed, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        socket.close();
    };

    /** Sends a message through an echoing server and reads it back whole. */
    static void roundTrip(SslSocket socket, byte[] message) throws IOException {
        socket.getOutputStream().write(message);
        socket.getOutputStream().flush();
        byte[] back = new byte[message.length];
        // readFully waits for the whole message, since the echo may come back over several records
        // and reads.
        DataInputStream in = new DataInputStream(socket.getInputStream());
        in.readFully(back);
        assertArrayEquals(message, back);
    }

    static SslSocket connect(SslServerSocket listener, CipherSuites options) throws IOException {
        return new SslSocket("localhost", listener.getLocalPort(), options, false, "client");
    }

    @ParameterizedTest(name = "reader thread: {0}")
    @ValueSource(booleans = { false, true })
    void tlsConnectionCarriesDataBothWays(boolean readerThread) throws Exception {
        CipherSuites serverOptions = server(), clientOptions = client();
        // The parameter sets verifyPeer the same on both sides.
        serverOptions.verifyPeer = clientOptions.verifyPeer = readerThread;
        SslServerSocket listener = new SslServerSocket(0, serverOptions, "server");
        Future<SslSocket> peer = serve(listener, ECHO);
        SslSocket socket = connect(listener, clientOptions);
        // 769 is 0x0301, the TLS 1.0 version number.
        assertEquals(769, socket.getHttpConnection().protocolVersion);
        assertEquals("SSL_RSA_WITH_RC4_128_SHA", socket.getSessionInfo());
        assertEquals("client", socket.getCorrelator());
        assertFalse(socket.isClientMode());
        // On the connecting side getSslInputStream gives the server's certificate, the rsa.der
        // bytes, and getSslOutputStream gives null.
        assertArrayEquals(data("rsa.der"), socket.getSslInputStream().getEncoded());
        assertNull(socket.getSslOutputStream());
        roundTrip(socket, "one line\n".getBytes());
        roundTrip(socket, "another line\n".getBytes());
        byte[] large = new byte[40000];
        new java.util.Random(1).nextBytes(large);
        // 40000 bytes exceed the 16384-byte record limit twice over, so they travel as at least
        // three records.
        roundTrip(socket, large);
        socket.close();
        // The echo body returns only once it sees the close, so this get waits for the server side
        // to finish.
        SslSocket accepted = peer.get(20, TimeUnit.SECONDS);
        assertTrue(accepted.isClientMode());
        assertEquals("server", accepted.getCorrelator());
        assertArrayEquals(data("rsa.der"), accepted.getSslOutputStream().getEncoded());
    }

    @Test
    void ssl3WhenTheClientHasNoTls() throws Exception {
        CipherSuites clientOptions = client();
        // With TLS off on the client, SSL 3.0 (768, or 0x0300) is the only version both sides
        // share.
        clientOptions.ssl31Enabled = false;
        SslServerSocket listener = new SslServerSocket(0, server(), null);
        serve(listener, ECHO);
        try (SslSocket socket = connect(listener, clientOptions)) {
            assertEquals(768, socket.getHttpConnection().protocolVersion);
            roundTrip(socket, "over SSL 3.0\n".getBytes());
        }
    }

    @ParameterizedTest
    @ValueSource(shorts = { 3, 4, 5, 6, 8, 9, 10, 0x62, 0x64 })
    void everyRsaSuiteCarriesData(short suite) throws Exception {
        CipherSuites clientOptions = client();
        // Offering a single suite forces the handshake to pick it, so the session reports that
        // suite's name.
        clientOptions.cipherSuites = new short[] { suite };
        SslServerSocket listener = new SslServerSocket(0, server(), null);
        serve(listener, ECHO);
        try (SslSocket socket = connect(listener, clientOptions)) {
            assertEquals(CipherSuites.suiteName(suite), socket.getSessionInfo());
            roundTrip(socket, ("suite " + suite + "\n").getBytes());
        }
    }

    @Test
    void closeEndsTheStreamOnBothSides() throws Exception {
        SslServerSocket listener = new SslServerSocket(0, server(), null);
        // The server body checks that its first read after the client's close gives end of stream.
        Future<SslSocket> peer = serve(listener, socket -> assertEquals(-1, socket.getInputStream().read()));
        SslSocket socket = connect(listener, client());
        socket.close();
        SslSocket accepted = peer.get(20, TimeUnit.SECONDS);
        // After the close, neither the client's input nor the accepted side's output can be
        // opened.
        assertThrows(IOException.class, socket::getInputStream);
        assertThrows(IOException.class, accepted::getOutputStream);
    }

    @Test
    void availableAndTimedReadsDoNotWaitForTheRestOfARecord() throws Exception {
        try (ServerSocket plain = new ServerSocket(0)) {
            Future<Socket> peer = Executors.newSingleThreadExecutor().submit(() -> {
                Socket raw = plain.accept();
                // The output stream is requested so that the server side of the handshake runs
                // before the raw bytes follow.
                new SslSocket(raw, false, server(), true, null).getOutputStream();
                // a record header that announces 40 bytes, and three of them
                raw.getOutputStream().write(new byte[] { 23, 3, 1, 0, 40, 1, 2, 3 });
                return raw;
            });
            try (SslSocket socket = new SslSocket("localhost", plain.getLocalPort(), client(), false, null);
                    Socket raw = peer.get(20, TimeUnit.SECONDS)) {
                // The pause lets the partial record reach the client before its stream is checked.
                Thread.sleep(300);
                assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
                    // Three of the 40 announced bytes are not a whole record, so available reports
                    // 0 instead of waiting for the rest.
                    assertEquals(0, socket.getInputStream().available());
                    socket.setSoTimeout(200);
                    // With a 200 ms timeout the read ends in InterruptedIOException instead of
                    // waiting for the missing 37 bytes; the 5-second limit fails the test if it
                    // blocks.
                    assertThrows(InterruptedIOException.class, () -> socket.getInputStream().read());
                });
            }
        }
    }

    /** A handshake that must fail: both sides end in an SslException with an alert. */
    static void refused(CipherSuites serverOptions, CipherSuites clientOptions) throws Exception {
        SslServerSocket listener = new SslServerSocket(0, serverOptions, null);
        // The server body fails the test if a handshake ever completes.
        Future<SslSocket> peer = serve(listener, socket -> fail("accepted"));
        SslException client = assertThrows(SslException.class, () -> connect(listener, clientOptions));
        ExecutionException server = assertThrows(ExecutionException.class, () -> peer.get(20, TimeUnit.SECONDS));
        assertInstanceOf(SslException.class, server.getCause());
        assertNotEquals(0, client.alert);
        assertNotEquals(0, ((SslException) server.getCause()).alert);
    }

    @Test
    void refusals() throws Exception {
        // A client with nothing to trust cannot accept the server's certificate.
        refused(server(), new CipherSuites());
        CipherSuites clientOptions = client();
        // Offering only suite 1 gives the server no suite it will agree to.
        clientOptions.cipherSuites = new short[] { 1 };
        refused(server(), clientOptions);
        CipherSuites tlsOnly = server(), ssl3Only = client();
        tlsOnly.enableProtocols("TLSv1");
        ssl3Only.ssl31Enabled = false;
        // A TLS-only server and a client limited to SSL 3.0 share no protocol version.
        refused(tlsOnly, ssl3Only);
    }
}
