package com.ibm.sslite;

import static com.ibm.sslite.SslConnectionTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ibm.pkcs11.PKCS11Object;
import java.math.BigInteger;
import java.security.*;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Key entries whose private key lives elsewhere: a PKCS#11 token, a JCA key source, the native store.
 */
class KeyEngineTest {

    /** The test key (rsa.key, read as n, d, e, p, q, dp, dq, qinv) as a JDK key. */
    static RSAPrivateCrtKey rsaKey() throws Exception {
        BigInteger[] v = new Certificate2(null, data("rsa.key"), null).rawKeyValues;
        return (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(
                new RSAPrivateCrtKeySpec(v[0], v[2], v[1], v[3], v[4], v[5], v[6], v[7]));
    }

    static Pkcs11Engine token(boolean decrypt) throws Exception {
        PKCS11Object key = new PKCS11Object(rsaKey(), decrypt);
        return new Pkcs11Engine(null, key, null, data("rsa.der"), key);
    }

    /**
     * 5: RSA key exchange, the token decrypts, or, with a key that may not decrypt, signs a
     * temporary RSA key; 22: DHE_RSA, the token signs the parameters.
     */
    @ParameterizedTest(name = "suite {0}, token decrypts: {1}")
    @CsvSource({ "5, true", "5, false", "22, true" })
    void serverWithATokenKeyCompletesTheHandshake(short suite, boolean decrypt) throws Exception {
        CipherSuites serverOptions = new CipherSuites(), clientOptions = client();
        serverOptions.addManager(token(decrypt));
        clientOptions.cipherSuites = new short[] { suite };
        SslServerSocket listener = new SslServerSocket(0, serverOptions, null);
        serve(listener, ECHO);
        try (SslSocket socket = connect(listener, clientOptions)) {
            assertEquals(CipherSuites.suiteName(suite), socket.getSessionInfo());
            roundTrip(socket, "through the token\n".getBytes());
        }
    }

    @Test
    void tokenGivesAnX931Signature() throws Exception {
        byte[] data = "signed on the token".getBytes();
        int sha1X931 = Certificate2.FLAG_HASH_SHA | Certificate2.MODE_FULL;
        byte[] signature = token(true).generateSignature(data, 0, data.length, sha1X931);
        assertTrue(new Certificate2(data("rsa.der"), null)
                .verifySignature(data, 0, data.length, sha1X931, signature, 0, signature.length));
    }

    @Test
    void otherEnginesEndWhereTheCodeSendsThem() throws Exception {
        PrivateKey key = rsaKey();
        byte[] certificate = data("rsa.der");
        List<String> loads = new ArrayList<>();
        KeyProvider source = new KeyProvider() {
            public String resolveSubject(String host, boolean privateKey) {
                return "alias";
            }

            public PrivateKey loadPrivateKey(String host, String name) {
                loads.add(host + " " + name);
                return key;
            }

            public byte[] loadCertificate(String name) {
                return certificate;
            }
        };
        source.provider = Security.getProvider("SunRsaSign");
        CipherSuites options = new CipherSuites();
        options.addManager(source);
        // the options make the entry over the source's certificate, for RSA only
        assertNull(options.findCertificate(null, null, 0, 0, 0, false));
        PrivateKeyEngine jca = (PrivateKeyEngine) options.findCertificate(null, null, 0, 0, 1, false);
        byte[] data = new byte[36];
        // the key is loaded once, on first use; the algorithm names asked for are hidden (empty)
        assertEquals(1, assertThrows(CertificateException2.class, () -> jca.generateSignature(data, 0, 36, 0)).reason);
        assertEquals(1, assertThrows(CertificateException2.class, () -> jca.decryptBlock(data, 0, 36)).reason);
        assertEquals(List.of("null alias"), loads);
        assertSame(key, jca.privateKey);

        // the native library's name is hidden, so the native store never loads
        NativeSignEngine store = new NativeSignEngine(null, new Certificate2(data("rsa.der"), null).getKeyValues(),
                "host", "provider", "container", 0);
        assertEquals(15, assertThrows(CertificateException2.class,
                () -> store.generateSignature(data, 0, 36, Certificate2.MODE_FULL)).reason);
        assertTrue(NativeCertStore.nativeUnavailable);
    }
}
