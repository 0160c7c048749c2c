/*
 * Drives this package's own SSL client and server sockets against each other over loopback. It
 * checks key-exchange variants, client authentication, session resumption, renegotiation, SSL 2
 * compatible hellos, plain-byte fallback, debug tracing and failure alerts. Most tests build
 * option objects, open a listener on an ephemeral port and hand it to a server task whose Future
 * yields the accepted socket, then connect and push a line through. Counting lets the server
 * report how many handshakes finished, and lets the client report what certificate names it was
 * offered. Renegotiation tests read that counter, which keeps growing across every connection that
 * shares one options object.
 */
package com.ibm.sslite;

import static com.ibm.sslite.SslConnectionTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.Socket;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The other handshake paths between our own client and server.
 */
class SslHandshakeTest {

    /** Options that count finished handshakes and may let clients or servers go without a certificate. */
    static class Counting extends CipherSuites {
        /**
         * Shared by every connection that uses this options object and bumped on the server task's
         * thread while the test thread asserts, hence atomic; tests compare running totals, not
         * per-connection counts.
         */
        final AtomicInteger handshakes = new AtomicInteger();
        boolean anonymous, wantOnly;
        /**
         * Holds the last non-null data given to findCertificate and stays null until one arrives;
         * clientAuthentication expects a two-byte length followed by the CA's encoded subject
         * name.
         */
        byte[] names;

        protected Certificate2 findCertificate(Object correlator, byte[] data, int offset, int length,
                int keyType, boolean exportable) {
            if (data != null) {
                // Copies only the offset-to-length slice so the test can inspect it after the
                // handshake has returned.
                names = java.util.Arrays.copyOfRange(data, offset, offset + length);
            }
            return super.findCertificate(correlator, data, offset, length, keyType, exportable);
        }

        protected boolean handleSessionMessage(Object correlator, Session session, byte[] masterSecret) {
            // One call per finished handshake, initial or renegotiated, so the count covers
            // renegotiations too.
            handshakes.incrementAndGet();
            return true;
        }

        protected boolean allowsAnonymous(Object correlator) {
            return anonymous;
        }

        protected boolean shouldRequestCert(Object correlator) {
            return wantOnly;
        }
    }

    /**
     * A null key leaves the certificate without a private key, the form the clients here use for
     * the server's certificate.
     */
    static Counting options(String certificate, String key) throws IOException {
        Counting options = new Counting();
        options.addManager(new Certificate2(data(certificate), key == null ? null : data(key), null));
        return options;
    }

    /**
     * Starts an echoing server task, then checks the negotiated suite before sending one line
     * through and closing.
     */
    static void exchange(SslServerSocket listener, CipherSuites clientOptions, String expectedSuite) throws Exception {
        serve(listener, ECHO);
        try (SslSocket socket = connect(listener, clientOptions)) {
            assertEquals(expectedSuite, socket.getSessionInfo());
            roundTrip(socket, "data\n".getBytes());
        }
    }

    @ParameterizedTest
    @ValueSource(strings = { "dsa", "rsa" })
    void dheSignedByTheServerCertificate(String kind) throws Exception {
        CipherSuites clientOptions = client();
        // Suite 19 is paired with the DSA certificate and 22 with the RSA one; the expected
        // session info is whatever suiteName maps the number to.
        short suite = kind.equals("dsa") ? (short) 19 : 22;
        clientOptions.cipherSuites = new short[] { suite };
        exchange(new SslServerSocket(0, options(kind + ".der", kind + ".key"), null), clientOptions,
                CipherSuites.suiteName(suite));
    }

    @Test
    void anonymousDhOnlyWhenTheClientAllowsIt() throws Exception {
        Counting serverOptions = new Counting(), clientOptions = new Counting();
        // Both sides offer only suite 27, and the server holds no certificate at all.
        serverOptions.cipherSuites = clientOptions.cipherSuites = new short[] { 27 };
        // The client's anonymous flag is still false here, so the handshake must fail; only that
        // flag changes before the second attempt, which must succeed.
        assertThrows(SslException.class, () -> exchange(new SslServerSocket(0, serverOptions, null), clientOptions, null));
        clientOptions.anonymous = true;
        exchange(new SslServerSocket(0, serverOptions, null), clientOptions, "SSL_DH_anon_WITH_3DES_EDE_CBC_SHA");
    }

    @Test
    void exportSuiteWithAWideKeyUsesATemporaryRsaKey() throws Exception {
        CipherSuites clientOptions = options("wide.der", null);
        // The client holds the wide certificate without a key and offers only suite 3; the server
        // has the wide key.
        clientOptions.cipherSuites = new short[] { 3 };
        exchange(new SslServerSocket(0, options("wide.der", "wide.key"), null), clientOptions,
                "SSL_RSA_EXPORT_WITH_RC4_40_MD5");
    }

    @Test
    void clientAuthentication() throws Exception {
        for (String kind : new String[] { "rsa", "dsa" }) {
            Counting serverOptions = options("wide.der", "wide.key");
            // The CA certificate, added without a key, supplies the subject name the client must
            // be offered in the request checked below.
            serverOptions.addManager(new Certificate2(data("ca.der"), null));
            serverOptions.clientAuthEnabled = true;
            SslServerSocket listener = new SslServerSocket(0, serverOptions, null);
            Future<SslSocket> peer = serve(listener, ECHO);
            Counting clientOptions = options(kind + ".der", kind + ".key");
            // The client also holds the server's wide certificate so it can accept that server.
            clientOptions.addManager(new Certificate2(data("wide.der"), null));
            try (SslSocket socket = connect(listener, clientOptions)) {
                roundTrip(socket, "authenticated\n".getBytes());
            }
            // Gets the CA's DER-encoded subject name from the standard X.509 factory, for
            // comparison with the bytes the client recorded.
            byte[] ca = ((java.security.cert.X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(data("ca.der")))).getSubjectX500Principal().getEncoded();
            // The recorded list holds exactly one name: its first two bytes equal ca.length and
            // the rest is the name itself.
            assertEquals(ca.length, ByteUtil.readShort(clientOptions.names, 0));
            assertArrayEquals(ca, java.util.Arrays.copyOfRange(clientOptions.names, 2, clientOptions.names.length));
            // The server's accepted socket must carry the client's certificate, proving the client
            // sent the one of the kind it was given.
            assertArrayEquals(data(kind + ".der"), peer.get(20, TimeUnit.SECONDS).getSslInputStream().getEncoded());
        }
        // Client auth is on but the client has no key. With want true the server only asks and the
        // default suite succeeds; with want false the client also has ssl31Enabled off.
        for (boolean want : new boolean[] { true, false }) {
            Counting serverOptions = options("wide.der", "wide.key");
            serverOptions.clientAuthEnabled = true;
            serverOptions.wantOnly = want;
            CipherSuites clientOptions = options("wide.der", null);
            clientOptions.ssl31Enabled = want;
            SslServerSocket listener = new SslServerSocket(0, serverOptions, null);
            if (want) {
                exchange(listener, clientOptions, "SSL_RSA_WITH_RC4_128_SHA");
            } else {
                Future<SslSocket> peer = serve(listener, socket -> fail("accepted"));
                // The client sees an IOException, while the server task ends in an SslException
                // with alert 40.
                assertThrows(IOException.class, () -> connect(listener, clientOptions));
                ExecutionException e = assertThrows(ExecutionException.class, () -> peer.get(20, TimeUnit.SECONDS));
                assertEquals(40, ((SslException) e.getCause()).alert);
            }
        }
    }

    /** Connects the client twice to one server and tells whether the second connection resumed the first's session. */
    static boolean resumes(CipherSuites serverOptions, CipherSuites clientOptions, long pause) throws Exception {
        SslServerSocket listener = new SslServerSocket(0, serverOptions, null);
        // Accepts exactly two connections and echoes each one; try-with-resources then closes the
        // listener.
        Executors.newSingleThreadExecutor().submit(() -> {
            try (SslServerSocket l = listener) {
                for (int i = 0; i < 2; i++) {
                    ECHO.run((SslSocket) l.accept());
                }
            }
            return null;
        });
        byte[] first;
        try (SslSocket socket = connect(listener, clientOptions)) {
            first = socket.getHttpConnection().sessionId;
        }
        // The pause lets a short session lifetime run out before the second connect.
        Thread.sleep(pause);
        try (SslSocket socket = connect(listener, clientOptions)) {
            roundTrip(socket, "second\n".getBytes());
            return java.util.Arrays.equals(first, socket.getHttpConnection().sessionId);
        }
    }

    @Test
    void resumptionWithinTheSessionLifetime() throws Exception {
        assertTrue(resumes(server(), client(), 0));
        CipherSuites serverOptions = server(), clientOptions = client();
        // With timeouts[1] at 50 on both sides, a 100 ms pause must stop resumption, while the
        // defaults resume with no pause.
        serverOptions.timeouts[1] = clientOptions.timeouts[1] = 50;
        assertFalse(resumes(serverOptions, clientOptions, 100));
    }

    @Test
    void renegotiation() throws Exception {
        Counting serverOptions = options("rsa.der", "rsa.key");
        CipherSuites clientOptions = client();
        // With timeouts[0] at 200, the 300 ms sleep below is expected to trigger a third, timed
        // handshake once data flows again.
        clientOptions.timeouts[0] = 200;
        SslServerSocket listener = new SslServerSocket(0, serverOptions, null);
        Future<SslSocket> peer = serve(listener, ECHO);
        try (SslSocket socket = connect(listener, clientOptions)) {
            roundTrip(socket, "before\n".getBytes());
            // Calling setConfig on a live socket makes the client renegotiate.
            socket.setConfig(clientOptions);
            roundTrip(socket, "after the client's\n".getBytes());
            Thread.sleep(300);
            roundTrip(socket, "starts the timed one\n".getBytes());
            roundTrip(socket, "after the timed one\n".getBytes());
        }
        peer.get(20, TimeUnit.SECONDS);
        // The initial handshake, the client's renegotiation and the timed one make 3.
        assertEquals(3, serverOptions.handshakes.get());
        SslServerSocket second = new SslServerSocket(0, serverOptions, null);
        peer = serve(second, socket -> {
            socket.getOutputStream().write('1');
            socket.getOutputStream().flush();
            // The server renegotiates between two single bytes, and the client must still read
            // them in order.
            socket.setConfig(serverOptions);
            socket.getOutputStream().write('2');
            socket.getOutputStream().flush();
            // Waiting for end of stream keeps the server side open until the client closes.
            assertEquals(-1, socket.getInputStream().read());
        });
        try (SslSocket socket = connect(second, client())) {
            assertEquals('1', socket.getInputStream().read());
            assertEquals('2', socket.getInputStream().read());
        }
        peer.get(20, TimeUnit.SECONDS);
        // Two more handshakes on the second connection take the shared total from 3 to 5.
        assertEquals(5, serverOptions.handshakes.get());
    }

    /**
     * The client renegotiates, after a pause, between two lines through an echoing server, or straight after connect
     * when the pause is negative; gives the server's handshake count.
     */
    static int clientRenegotiates(Counting serverOptions, CipherSuites clientOptions, long pause) throws Exception {
        SslServerSocket listener = new SslServerSocket(0, serverOptions, null);
        Future<SslSocket> peer = serve(listener, ECHO);
        try (SslSocket socket = connect(listener, clientOptions)) {
            // A negative pause skips the first line, so renegotiation begins before any
            // application data has flowed.
            if (pause >= 0) {
                roundTrip(socket, "before\n".getBytes());
                Thread.sleep(pause);
            }
            socket.setConfig(clientOptions);
            roundTrip(socket, "after\n".getBytes());
        }
        peer.get(20, TimeUnit.SECONDS);
        return serverOptions.handshakes.get();
    }

    @Test
    void renegotiationWhileTheReaderThreadReads() throws Exception {
        Counting serverOptions = options("rsa.der", "rsa.key");
        CipherSuites clientOptions = client();
        // Both sides check the peer during these repeated handshakes.
        serverOptions.verifyPeer = clientOptions.verifyPeer = true;
        assertEquals(2, clientRenegotiates(serverOptions, clientOptions, 0));
        // then straight after accept() and straight after connect, on a few connections: a race
        for (int i = 0; i < 6; i++) {
            boolean dataFirst = i == 0;
            if (!dataFirst) {
                // Each iteration adds 2 here and 2 on the reversed connection: for i = 1 the total
                // is 4 + 2 = 6, then 8 after the loop body.
                assertEquals(2 + 4 * i, clientRenegotiates(serverOptions, clientOptions, -1));
            }
            SslServerSocket second = new SslServerSocket(0, serverOptions, null);
            // The roles are reversed: the server sends, renegotiates and closes, while the client
            // only echoes.
            Future<SslSocket> peer = serve(second, socket -> {
                if (dataFirst) {
                    roundTrip(socket, "before\n".getBytes());
                }
                socket.setConfig(serverOptions);
                roundTrip(socket, "after\n".getBytes());
                // Closing ends the client's echo loop, which lets its connect block finish.
                socket.close();
            });
            try (SslSocket socket = connect(second, clientOptions)) {
                ECHO.run(socket);
            }
            peer.get(20, TimeUnit.SECONDS);
            // With a starting total of 2, i = 0 adds the reversed connection's 2 to reach 4, and
            // each later pass adds 4.
            assertEquals(4 + 4 * i, serverOptions.handshakes.get());
        }
    }

    @Test
    void renegotiationOfferingASessionTheServerNoLongerHolds() throws Exception {
        Counting serverOptions = options("rsa.der", "rsa.key");
        serverOptions.timeouts[1] = 100;
        // Sessions last 100 on the server and the client waits 200 before renegotiating, so the
        // offered session is gone; the count must still reach 2.
        assertEquals(2, clientRenegotiates(serverOptions, client(), 200));
    }

    @Test
    void ssl2CompatibleHelloIsAnswered() throws Exception {
        for (boolean tls : new boolean[] { true, false }) {
            CipherSuites clientOptions = client();
            // The client sends a version-2 compatible hello; the expected protocol version follows
            // ssl31Enabled.
            clientOptions.tls20Enabled = true;
            clientOptions.ssl31Enabled = tls;
            SslServerSocket listener = new SslServerSocket(0, server(), null);
            serve(listener, ECHO);
            try (SslSocket socket = connect(listener, clientOptions)) {
                assertEquals(tls ? 769 : 768, socket.getHttpConnection().protocolVersion);
                roundTrip(socket, "from a version 2 hello\n".getBytes());
            }
        }
    }

    @Test
    void fallbackPassesPlainBytesThrough() throws Exception {
        CipherSuites serverOptions = server();
        // With fallback on, the server is expected to echo a plain, non-SSL client.
        serverOptions.fallback = true;
        SslServerSocket listener = new SslServerSocket(0, serverOptions, null);
        Future<SslSocket> peer = serve(listener, ECHO);
        try (Socket plain = new Socket("localhost", listener.getLocalPort())) {
            plain.getOutputStream().write("BYE!\n".getBytes());
            // Half-closing marks the end of input so the echo finishes and readAllBytes can
            // return.
            plain.shutdownOutput();
            assertEquals("BYE!\n", new String(plain.getInputStream().readAllBytes()));
        }
        // The accepted socket has no session info because no handshake took place.
        assertEquals("", peer.get(20, TimeUnit.SECONDS).getSessionInfo());
    }

    @Test
    void debugTracingRunsThroughAWholeExchange() throws Exception {
        PrintStream saved = System.out;
        ByteArrayOutputStream trace = new ByteArrayOutputStream();
        // Captures the trace from both sides, and the finally block restores System.out even if
        // the exchange throws.
        System.setOut(new PrintStream(trace, true));
        try {
            CipherSuites serverOptions = server(), clientOptions = client();
            serverOptions.debug = clientOptions.debug = true;
            serverOptions.debugLevel = clientOptions.debugLevel = 1;
            exchange(new SslServerSocket(0, serverOptions, null), clientOptions, "SSL_RSA_WITH_RC4_128_SHA");
        } finally {
            System.setOut(saved);
        }
        assertTrue(trace.toString().contains("SSL_RSA_WITH_RC4_128_SHA"));
    }

    @Test
    void failedHandshakeMessageGivesReasonAndAlert() throws Exception {
        SslServerSocket listener = new SslServerSocket(0, server(), null);
        serve(listener, ECHO);
        // Bare CipherSuites options are expected to make the handshake fail.
        SslException e = assertThrows(SslException.class, () -> connect(listener, new CipherSuites()));
        // The leading empty string makes the fields join as text, so numeric fields are not
        // summed; the message must begin with the reason and then the alert.
        assertTrue(e.getMessage().startsWith("" + e.reason + e.alert), e.getMessage());
    }
}
