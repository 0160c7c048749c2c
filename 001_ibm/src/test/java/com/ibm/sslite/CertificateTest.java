/*
 * Builds Certificate2 objects from the certificates and keys under /certs and compares what they
 * report with the JDK's X509Certificate. Checked fields are names, validity, serial number, key
 * values, key type and bit length. Further tests link certificates to their issuers, check
 * validity windows, and sign and verify with RSA in PKCS#1 and X9.31 form and with DSA in raw and
 * DER form. They also encrypt, decrypt and digest. Failures are checked through reason, which
 * expects a CertificateException2 and returns its numeric code.
 */
package com.ibm.sslite;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import javax.crypto.Cipher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * Certificates and keys made by make-certs.sh beside the test data: parsing, key formats, chains
 * and the key operations.
 */
class CertificateTest {

    /**
     * Fixed ASCII input for every signing and encryption check.
     */
    static final byte[] DATA = "data to sign".getBytes(StandardCharsets.US_ASCII);

    static byte[] read(String name) throws IOException {
        // A name with no resource gives a null stream, so readAllBytes then throws a
        // NullPointerException.
        try (InputStream in = CertificateTest.class.getResourceAsStream("/certs/" + name)) {
            return in.readAllBytes();
        }
    }

    static Certificate2 cert(String name) throws IOException {
        // The base name is both the file stem and the label given to the Certificate2.
        return new Certificate2(read(name + ".der"), name);
    }

    static X509Certificate x509(String name) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(read(name + ".der")));
    }

    /**
     * Fails the test if no CertificateException2 is thrown.
     */
    static int reason(Executable action) {
        return assertThrows(CertificateException2.class, action).reason;
    }

    @Test
    void parsesAsTheJdkDoes() throws Exception {
        for (String name : new String[] {"ca", "rsa", "dsa", "expired", "future"}) {
            Certificate2 c = cert(name);
            X509Certificate x = x509(name);
            assertEquals(x.getIssuerX500Principal().getName(), c.getIssuerName().toString(), name);
            assertEquals(x.getSubjectX500Principal().getName(), c.getSubjectName().toString(), name);
            assertArrayEquals(new Object[] {x.getNotBefore(), x.getNotAfter()}, c.getValidity(), name);
            // The serial bytes are read as a signed BigInteger, which must equal the JDK's value.
            assertEquals(x.getSerialNumber(), new BigInteger(c.getSerialNumber()), name);
            assertArrayEquals(keyValues(x), c.getKeyValues(), name);
            // Key type 1 means RSA and 0 means DSA.
            assertEquals(x.getPublicKey() instanceof RSAPublicKey ? 1 : 0, c.getKeyType(), name);
            // The bit length is that of the first key value: the RSA modulus or the DSA prime p.
            assertEquals(keyValues(x)[0].bitLength(), c.getKeyBitLength(), name);
        }
        // A bare SubjectPublicKeyInfo, with no certificate around it, is accepted with
        // TYPE_EXTENDED status and yields the same DSA values.
        Certificate2 key = new Certificate2(x509("dsa").getPublicKey().getEncoded(), "bare");
        assertEquals(Certificate2.TYPE_EXTENDED, key.getStatus());
        assertArrayEquals(keyValues(x509("dsa")), key.getKeyValues());
        // Nine ASCII bytes are not DER, giving reason 2.
        assertEquals(2, reason(() -> new Certificate2(Arrays.copyOf(DATA, 9), null)));
    }

    /**
     * Orders the JDK key as {n, e} for RSA and {p, q, g, y} for DSA, the order getKeyValues must
     * use.
     */
    static BigInteger[] keyValues(X509Certificate x) {
        if (x.getPublicKey() instanceof RSAPublicKey k) {
            return new BigInteger[] {k.getModulus(), k.getPublicExponent()};
        }
        DSAPublicKey k = (DSAPublicKey) x.getPublicKey();
        return new BigInteger[] {k.getParams().getP(), k.getParams().getQ(), k.getParams().getG(), k.getY()};
    }

    @Test
    void readsPrivateKeysAloneOrWithTheirCertificate() throws Exception {
        for (String name : new String[] {"rsa", "dsa"}) {
            byte[] key = read(name + ".key");
            // A key with no certificate gives TYPE_FULL; a key with its certificate gives
            // TYPE_PAIR.
            Certificate2 alone = new Certificate2(null, key, "alone");
            Certificate2 pair = new Certificate2(read(name + ".der"), key, "pair");
            assertEquals(Certificate2.TYPE_FULL, alone.getStatus());
            assertEquals(Certificate2.TYPE_PAIR, pair.getStatus());
            assertArrayEquals(cert(name).getKeyValues(), alone.getKeyValues());
            assertEquals(cert(name).getKeyType(), alone.getKeyType());
            // Re-encoding the private key and reading it back must give the same bytes and the
            // same public values.
            byte[] own = alone.getRawKeyEncoded();
            assertArrayEquals(own, new Certificate2(null, own, "own").getRawKeyEncoded());
            assertArrayEquals(alone.getKeyValues(), new Certificate2(null, own, "own").getKeyValues());
        }
        // An RSA certificate paired with a DSA key fails with reason 2. A certificate without a
        // private key cannot export one, giving reason 1.
        assertEquals(2, reason(() -> new Certificate2(read("rsa.der"), read("dsa.key"), null)));
        assertEquals(1, reason(() -> cert("rsa").getRawKeyEncoded()));
    }

    @Test
    void linksEachCertificateToItsIssuer() throws Exception {
        Certificate2 ca = cert("ca");
        Certificate2 rsa = cert("rsa");
        Certificate2 dsa = cert("dsa");
        Certificate2 expired = cert("expired");
        assertSame(ca, ca.resolveIssuer()); // sha1WithRSA, self-signed
        assertTrue(ca.linkIssuer(rsa, true)); // md5WithRSA
        assertTrue(ca.linkIssuer(dsa, true)); // sha1WithRSA
        assertTrue(dsa.linkIssuer(expired, true)); // dsaWithSHA1
        assertSame(ca, rsa.resolveIssuer());
        // expired is checked against dsa, and dsa against ca, so two steps up reach ca.
        assertSame(ca, expired.resolveIssuer().resolveIssuer());
    }

    @Test
    void refusesAWrongIssuerAndATamperedCertificate() throws Exception {
        // The throw flag decides between reason 10 and a plain false for an issuer whose key does
        // not verify the signature.
        assertEquals(10, reason(() -> cert("dsa").linkIssuer(cert("rsa"), true)));
        assertFalse(cert("dsa").linkIssuer(cert("rsa"), false));
        byte[] tampered = read("rsa.der");
        // A UTF8String (tag 0x0c) of length 3 holding "rsa". Scanning backwards finds its last
        // occurrence, which the next assertions show is the subject name.
        byte[] cn = {0x0c, 3, 'r', 's', 'a'};
        for (int i = tampered.length - cn.length; i >= 0; i--) {
            if (Arrays.equals(cn, 0, 5, tampered, i, i + 5)) {
                // Offset 4 is the final letter, so "rsa" becomes "rsb" and the signed bytes no
                // longer match the signature.
                tampered[i + 4] = 'b';
                break;
            }
        }
        Certificate2 changed = new Certificate2(tampered, null);
        assertEquals("CN=rsb", changed.getSubjectName().toString());
        assertEquals(14, reason(() -> cert("ca").linkIssuer(changed, true)));
        // The link was refused, so no issuer was recorded.
        assertNull(changed.resolveIssuer());
    }

    @Test
    void checksTheValidityPeriod() throws Exception {
        assertTrue(cert("rsa").checkValidity(true));
        assertFalse(cert("expired").checkValidity(false));
        // With true the check throws: reason 13 for a certificate past its end and 12 for one not
        // yet valid.
        assertEquals(13, reason(() -> cert("expired").checkValidity(true)));
        assertEquals(12, reason(() -> cert("future").checkValidity(true)));
    }

    @Test
    void signsWithRsaAsPkcs1AndX931() throws Exception {
        Certificate2 key = new Certificate2(null, read("rsa.key"), null);
        Certificate2 rsa = cert("rsa");
        // Indexed by digest code: 2 is MD2, 4 is MD5, 5 is SHA-1; the null slots are unused.
        String[] names = {null, null, "MD2withRSA", null, "MD5withRSA", "SHA1withRSA"};
        for (int digest : new int[] {2, 4, 5}) {
            byte[] signature = key.generateSignature(DATA, 0, DATA.length, digest);
            Signature jdk = Signature.getInstance(names[digest]);
            jdk.initVerify(x509("rsa").getPublicKey());
            jdk.update(DATA);
            assertTrue(jdk.verify(signature), names[digest]);
            assertTrue(rsa.verifySignature(DATA, 0, DATA.length, digest, signature, 0, signature.length));
            // Dropping the first byte of the data must make the signature fail.
            assertFalse(rsa.verifySignature(DATA, 1, DATA.length - 1, digest, signature, 0, signature.length));
        }
        // Adding FLAG_HASH_SHA to SHA-1's code 5 selects the X9.31 form instead of PKCS#1.
        int x931 = Certificate2.FLAG_HASH_SHA | 5;
        byte[] signature = key.generateSignature(DATA, 0, DATA.length, x931);
        assertTrue(rsa.verifySignature(DATA, 0, DATA.length, x931, signature, 0, signature.length));
        assertFalse(rsa.verifySignature(DATA, 1, DATA.length - 1, x931, signature, 0, signature.length));
        // 64 bytes, the modulus length of this key: header 0x6b, 0xbb filler, 0xba at 41 ending
        // the filler, the hash at 42..61, then 0x33 0xcc as the SHA-1 trailer.
        byte[] rep = new byte[64]; // 6b bb .. bb ba, SHA-1, 33 cc
        Arrays.fill(rep, (byte) 0xbb);
        rep[0] = 0x6b;
        rep[41] = (byte) 0xba;
        System.arraycopy(MessageDigest.getInstance("SHA-1").digest(DATA), 0, rep, 42, 20);
        rep[62] = 0x33;
        rep[63] = (byte) 0xcc;
        BigInteger[] pub = rsa.getKeyValues();
        BigInteger s = new BigInteger(1, signature);
        // X9.31 keeps the smaller of s and n − s, so the signature is at most n/2.
        assertTrue(s.compareTo(pub[0].shiftRight(1)) <= 0);
        BigInteger m = s.modPow(pub[1], pub[0]);
        // Opening may therefore give the padded block itself or n minus it; either is accepted.
        assertTrue(m.equals(new BigInteger(1, rep)) || pub[0].subtract(m).equals(new BigInteger(1, rep)));
    }

    @Test
    void signsWithDsaRawAndDer() throws Exception {
        Certificate2 key = new Certificate2(null, read("dsa.key"), null);
        Certificate2 dsa = cert("dsa");
        // FLAG_SIGN_ALG with 5 gives raw r||s, checked by the JDK's P1363 form; plain 5 gives DER.
        for (int form : new int[] {Certificate2.FLAG_SIGN_ALG | 5, 5}) {
            byte[] signature = key.generateSignature(DATA, 0, DATA.length, form);
            Signature jdk = Signature.getInstance(form == 5 ? "SHA1withDSA" : "SHA1withDSAinP1363Format");
            jdk.initVerify(x509("dsa").getPublicKey());
            jdk.update(DATA);
            assertTrue(jdk.verify(signature));
            assertTrue(dsa.verifySignature(DATA, 0, DATA.length, form, signature, 0, signature.length));
            assertFalse(dsa.verifySignature(DATA, 1, DATA.length - 1, form, signature, 0, signature.length));
        }
    }

    @Test
    void encryptsDecryptsAndDigests() throws Exception {
        Certificate2 key = new Certificate2(null, read("rsa.key"), null);
        Certificate2 rsa = cert("rsa");
        byte[] sealed = rsa.encryptBlock(DATA, 0, DATA.length);
        // The public certificate encrypts and the private-key entry decrypts, and JDK PKCS#1
        // ciphertext below must decrypt too.
        assertArrayEquals(DATA, key.decryptBlock(sealed, 0, sealed.length));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, x509("rsa").getPublicKey());
        sealed = cipher.doFinal(DATA);
        assertArrayEquals(DATA, key.decryptBlock(sealed, 0, sealed.length));
        // A DSA key cannot encrypt, giving reason 1.
        assertEquals(1, reason(() -> cert("dsa").encryptBlock(DATA, 0, DATA.length)));
        String[] names = {null, null, "MD2", null, "MD5", "SHA-1"};
        for (int type : new int[] {2, 4, 5}) {
            // digest hashes the certificate's whole DER encoding with the chosen algorithm.
            assertArrayEquals(MessageDigest.getInstance(names[type]).digest(read("rsa.der")), rsa.digest(type));
        }
    }

    @Test
    void describesItselfAsFarAsItsHiddenStringsAllow() throws Exception {
        Certificate2 key = new Certificate2(null, read("rsa.key"), "host");
        assertTrue(key.toString().endsWith("@" + Integer.toHexString(key.hashCode()) + "host"));
        // The hex digits of the serial number are a hidden string
        assertThrows(StringIndexOutOfBoundsException.class, () -> cert("rsa").toString());
        // The trusted root key is hidden, so no chain ends in it
        Certificate2 ca = cert("ca");
        Certificate2 rsa = cert("rsa");
        ca.linkIssuer(rsa, true);
        // rsa's chain reaches ca, yet rsa still does not count as a trusted root.
        assertFalse(rsa.isTrustedRoot());
        assertEquals(1, reason(() -> key.isTrustedRoot()));
    }
}
