/*
 * Runs SslSocket's SSL 2.0 client against Ssl2Server from the stubs module, which uses the rsa
 * test key and certificate. Each handshake is limited to one suite; the test checks the negotiated
 * version, suite name and session id and echoes data both ways. A server that answers with a wrong
 * challenge must make the connect fail.
 */
package com.ibm.sslite;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.sslite.stub.Ssl2Server;
import java.security.KeyFactory;
import java.security.spec.RSAPrivateKeySpec;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Our SSL 2.0 client against the stand-in SSL 2.0 server of the stubs module.
 */
class Ssl2ClientTest {

    static Ssl2Server server(boolean wrongChallenge) throws Exception {
        // The entry is parsed only to take n and d, entries 0 and 1 of the raw values, as the
        // server's JDK private key.
        Certificate2 entry = new Certificate2(SslConnectionTest.data("rsa.der"), SslConnectionTest.data("rsa.key"), null);
        return new Ssl2Server(SslConnectionTest.data("rsa.der"), KeyFactory.getInstance("RSA").generatePrivate(
                new RSAPrivateKeySpec(entry.rawKeyValues[0], entry.rawKeyValues[1])), wrongChallenge);
    }

    /** A client with SSL 2.0 alone and one suite. */
    static SslSocket connect(Ssl2Server server, short suite) throws Exception {
        CipherSuites options = SslConnectionTest.client();
        options.tls20Enabled = true;
        // With the other two protocol flags off, only the SSL 2.0 path is left.
        options.ssl30Enabled = options.ssl31Enabled = false;
        options.cipherSuites = new short[] { suite };
        options.timeouts[2] = 20000;
        return new SslSocket("localhost", server.getPort(), options, false, null);
    }

    @ParameterizedTest
    @ValueSource(shorts = { 4, 3 })
    void ssl2HandshakeCarriesData(short suite) throws Exception {
        Ssl2Server server = server(false);
        try (SslSocket socket = connect(server, suite)) {
            socket.setSoTimeout(20000);
            Session session = socket.getHttpConnection();
            // 512 is 0x0200, major version 2 in the high byte and minor 0 in the low byte.
            assertEquals(512, session.protocolVersion);
            assertEquals(CipherSuites.suiteName(suite), socket.getSessionInfo());
            assertArrayEquals(server.sessionId, session.sessionId);
            // A seeded 10000-byte block checks a bulk round trip before a short text one.
            byte[] large = new byte[10000];
            new java.util.Random(2).nextBytes(large);
            SslConnectionTest.roundTrip(socket, large);
            SslConnectionTest.roundTrip(socket, "over SSL 2.0\n".getBytes());
        }
    }

    @Test
    void wrongChallengeIsRefused() throws Exception {
        Ssl2Server server = server(true);
        // A wrong challenge from the server must fail the handshake inside connect, so no socket
        // is returned.
        assertThrows(SslException.class, () -> connect(server, (short) 4));
    }
}
