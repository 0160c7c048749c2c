/*
 * Checks the static crypto helpers from ByteUtil against the JDK's providers: MD5, SHA-1 and MD2
 * digests; RC4, and DES, triple DES and RC2 in CBC; RSA in PKCS#1 and X9.31 forms; DSA signatures
 * in raw and DER forms; Diffie-Hellman agreement; and DER integer coding. Inputs come from a
 * seeded Random, so each size gives the same bytes on every run. Stateful helpers are called
 * several times on one state, key stream or chain array, to show that splitting the input across
 * calls gives the same result as the JDK's single call.
 */
package com.ibm.sslite;

import static com.ibm.sslite.ByteUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.*;
import java.security.interfaces.*;
import java.util.Arrays;
import java.util.Random;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.*;
import org.junit.jupiter.api.Test;

class ByteUtilTest {

    /**
     * Seeding with the length makes the bytes repeatable: two calls with the same n return equal
     * contents.
     */
    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        new Random(n).nextBytes(b);
        return b;
    }

    private static byte[] jdk(String digest, byte[] m) throws Exception {
        return MessageDigest.getInstance(digest).digest(m);
    }

    private static KeyPair pair(String algorithm) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
        // A 1024-bit key gives a 128-byte modulus, which is the length passed to rsaTransform and
        // x931Verify below.
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    @Test
    void digestsMatchTheJdk() throws Exception {
        // For MD5 and SHA-1, 55 and 56 straddle the padding edge: 55 bytes plus the 0x80 marker
        // plus the 8-byte length fill one 64-byte block exactly, while 56 needs a second block; 0
        // and 64 cover an empty input and a full block.
        for (int n : new int[] {0, 3, 55, 56, 64, 200}) {
            byte[] m = bytes(n), out = new byte[20];
            md5Digest(null, m, 0, n, out, 0);
            // MD5 and MD2 fill only the first 16 bytes of the 20-byte buffer, so only those are
            // compared.
            assertArrayEquals(jdk("MD5", m), Arrays.copyOf(out, 16));
            sha1Digest(null, m, 0, n, out, 0);
            assertArrayEquals(jdk("SHA-1", m), out);
            md2Digest(null, m, 0, n, out, 0);
            assertArrayEquals(jdk("MD2", m), Arrays.copyOf(out, 16));
        }
        // absorb two blocks, then finish twice: the state is left as it was
        byte[] m = bytes(150), out = new byte[36];
        int[] md5 = md5Init(new int[21]), sha = sha1Init(new int[86]);
        // With a null output the call only feeds the 128 bytes into the state and writes nothing.
        md5(md5, m, 0, 128, null, 0);
        sha1(sha, m, 0, 128, null, 0);
        int[] saved = sha.clone();
        for (int i = 0; i < 2; i++) {
            // Each pass finishes over the last 22 bytes, writing MD5 at offset 0 and SHA-1 at
            // offset 16 of the 36-byte buffer; the second pass also matches only because the first
            // left the state unchanged.
            md5(md5, m, 128, 22, out, 0);
            sha1(sha, m, 128, 22, out, 16);
            assertArrayEquals(jdk("MD5", m), Arrays.copyOf(out, 16));
            assertArrayEquals(jdk("SHA-1", m), Arrays.copyOfRange(out, 16, 36));
        }
        assertArrayEquals(saved, sha);
    }

    @Test
    void ciphersMatchTheJdkAcrossCalls() throws Exception {
        byte[] m = bytes(48), key = bytes(24), iv = bytes(8), out = new byte[48];
        Cipher rc4 = Cipher.getInstance("ARCFOUR");
        rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 16, "ARCFOUR"));
        // The returned RC4 state advances with each call, so encrypting 20 bytes and then 28 must
        // equal the JDK's one 48-byte encryption.
        byte[] state = rc4Key(key, 0, 16);
        rc4(state, m, 0, 20, out, 0);
        rc4(state, m, 20, 28, out, 20);
        assertArrayEquals(rc4.doFinal(m), out);

        // name, key length, RC2 effective bits; each run in place, split over two calls
        for (String[] c : new String[][] {{"DES", "8", "0"}, {"DESede", "24", "0"}, {"RC2", "16", "128"},
            {"RC2", "16", "63"}}) {
            // Zero effective bits marks DES or triple DES with a plain IV; RC2 takes its effective
            // bits through RC2ParameterSpec, and 63 tests a count that is not a whole number of
            // bytes.
            int length = Integer.parseInt(c[1]), bits = Integer.parseInt(c[2]);
            Cipher jdk = Cipher.getInstance(c[0] + "/CBC/NoPadding");
            jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, length, c[0]),
                bits == 0 ? new IvParameterSpec(iv) : new RC2ParameterSpec(bits, iv));
            // buf is encrypted in place and compared with expected, then decrypted in place and
            // compared with m.
            byte[] expected = jdk.doFinal(m), buf = m.clone();
            for (boolean encrypt : new boolean[] {true, false}) {
                // Each direction starts from a fresh IV copy, and the second 24-byte call matches
                // only if chain carries on from the first call's last block.
                byte[] chain = iv.clone();
                int[] ks = bits == 0 ? desKeySchedule(encrypt, key, 0, length)
                    : rc2KeySchedule(encrypt, key, 0, length, bits);
                for (int off = 0; off < 48; off += 24) {
                    if (bits == 0) {
                        desCbc(encrypt, ks, chain, buf, off, 24, buf, off);
                    } else {
                        rc2Cbc(encrypt, ks, chain, buf, off, 24, buf, off);
                    }
                }
                assertArrayEquals(encrypt ? expected : m, buf, c[0] + bits);
            }
        }
    }

    @Test
    void rsaPkcs1AndX931() throws Exception {
        KeyPair pair = pair("RSA");
        RSAPrivateCrtKey priv = (RSAPrivateCrtKey) pair.getPrivate();
        BigInteger n = priv.getModulus(), e = priv.getPublicExponent();
        BigInteger[] pub = {n, e}, raw = {n, priv.getPrivateExponent(), e, priv.getPrimeP(), priv.getPrimeQ()};
        byte[] secret = bytes(48);

        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, priv);
        // In form 2 with the public n and e, the result is a block the JDK's PKCS1Padding decrypts
        // back to the secret.
        assertArrayEquals(secret, rsa.doFinal(rsaTransform(true, 2, pub, secret, 0, 48)));
        rsa.init(Cipher.ENCRYPT_MODE, pair.getPublic());
        byte[] c = rsa.doFinal(secret);
        // raw holds n, d, e, p, q; form 2 recovers the secret from the JDK's ciphertext, while
        // form 1 on the same block gives null.
        assertArrayEquals(secret, rsaTransform(false, 2, raw, c, 0, 128));
        assertNull(rsaTransform(false, 1, raw, c, 0, 128));

        // a JDK signature opens to the DigestInfo that transform writes (digestInfoPrefixes)
        for (String[] s : new String[][] {{"MD2", "2"}, {"MD5", "4"}, {"SHA1", "5"}}) {
            Signature jdk = Signature.getInstance(s[0] + "withRSA");
            jdk.initSign(priv);
            jdk.update(secret);
            byte[] sig = jdk.sign(), info = new byte[35];
            int length = transform(secret, 0, 48, Integer.parseInt(s[1]), info);
            assertArrayEquals(Arrays.copyOf(info, length), rsaTransform(false, 1, pub, sig, 0, 128));
            jdk.initVerify(pair.getPublic());
            jdk.update(secret);
            // Signing transform's output with the private values gives a signature the JDK
            // accepts.
            assertTrue(jdk.verify(rsaTransform(true, 1, raw, info, 0, length)));
        }

        byte[] hash = jdk("SHA-1", secret);
        // Only the first byte of the padded 1024-bit block is checked.
        assertEquals(0x6b, padToBlock(hash, 0, 20, 1024)[0]);
        byte[] sig = x931Sign(raw, hash, 0, 20);
        // Doubling the signature and comparing it with n checks that it lies below half the
        // modulus.
        assertTrue(new BigInteger(1, sig).shiftLeft(1).compareTo(n) < 0);
        assertTrue(x931Verify(pub, hash, 0, 20, sig, 0, 128));
        hash[0] ^= 1;
        assertFalse(x931Verify(pub, hash, 0, 20, sig, 0, 128));

        // Elements 0 and 2 serve as the public key, so the result follows raw's n, d, e, p, q
        // order; the ciphertext is read back as 64 bytes.
        BigInteger[] temp = generateRsaParams(64, true, true);
        byte[] t = rsaTransform(true, 2, new BigInteger[] {temp[0], temp[2]}, secret, 0, 48);
        assertArrayEquals(secret, rsaTransform(false, 2, temp, t, 0, 64));
    }

    @Test
    void dsaSignsAndVerifiesBothForms() throws Exception {
        KeyPair pair = pair("DSA");
        DSAPrivateKey priv = (DSAPrivateKey) pair.getPrivate();
        DSAParams d = priv.getParams();
        BigInteger y = ((DSAPublicKey) pair.getPublic()).getY();
        // raw holds p, q, g, x, y; pub is the same without x.
        BigInteger[] raw = {d.getP(), d.getQ(), d.getG(), priv.getX(), y}, pub = {d.getP(), d.getQ(), d.getG(), y};
        byte[] hash = jdk("SHA-1", bytes(10));

        Signature jdk = Signature.getInstance("NONEwithDSA");
        jdk.initVerify(pair.getPublic());
        jdk.update(hash);
        // NONEwithDSA takes the 20-byte hash as given, so it accepts the DER signature that form 2
        // makes from the same hash.
        assertTrue(jdk.verify(dsaTransform(2, raw, hash, 0, 20, null, 0, 0)));
        jdk.initSign(priv);
        jdk.update(hash);
        byte[] der = jdk.sign();
        // Form 3 verifies a DER signature and returns that same array on success.
        assertSame(der, dsaTransform(3, pub, hash, 0, 20, der, 0, der.length));

        byte[] rs = dsaTransform(0, raw, hash, 0, 20, null, 0, 0);
        // Form 0 gives 40 bytes, r and s at 20 each, which form 1 verifies.
        assertEquals(40, rs.length);
        assertSame(rs, dsaTransform(1, pub, hash, 0, 20, rs, 0, 40));
        hash[5] ^= 1;
        // After one bit of the hash changes, both verify forms return null.
        assertNull(dsaTransform(1, pub, hash, 0, 20, rs, 0, 40));
        assertNull(dsaTransform(3, pub, hash, 0, 20, der, 0, der.length));
    }

    @Test
    void dhAgreesWithTheJdk() throws Exception {
        // Elements are prime, generator, public value and private value, as the JDK specs below
        // read them; with no prime given, 64 yields a 512-bit prime, 64 × 8.
        BigInteger[] server = generateDhParams(null, null, 64, false);
        assertEquals(512, server[0].bitLength());
        // A second call returns the very same prime object.
        assertSame(server[0], generateDhParams(null, null, 64, false)[0]);
        // Passing the server's prime and generator with size 0 makes a client pair on those
        // parameters.
        BigInteger[] client = generateDhParams(server[0], server[1], 0, false);

        KeyFactory factory = KeyFactory.getInstance("DH");
        KeyAgreement jdk = KeyAgreement.getInstance("DH");
        jdk.init(factory.generatePrivate(new DHPrivateKeySpec(client[3], server[0], server[1])));
        jdk.doPhase(factory.generatePublic(new DHPublicKeySpec(server[2], server[0], server[1])), true);
        // With true the secret equals the JDK's bytes; with false it has the same value without a
        // leading zero byte.
        byte[] expected = jdk.generateSecret(), stripped = dhAgree(client, server[2], false);
        assertArrayEquals(expected, dhAgree(server, client[2], true));
        assertEquals(new BigInteger(1, expected), new BigInteger(1, stripped));
        assertNotEquals(0, stripped[0]);
    }

    @Test
    void derIntegers() {
        BigInteger[] values = {BigInteger.ONE.shiftLeft(2100), BigInteger.valueOf(65537), BigInteger.TEN};
        // 2^2100 needs 2101 bits, which is 263 content bytes, so its length, and that of the
        // sequence around it, takes the long form.
        byte[] der = encodeIntegers(values);
        int[] pos = new int[1];
        assertEquals(4, readTagLength(der, 0, pos));
        assertEquals(der.length, pos[0]);
        assertArrayEquals(values, parseIntegers(der, 0, null));
        // a key form with a leading version number is left to the caller's other parser
        byte[] versioned = encodeIntegers(new BigInteger[] {BigInteger.ZERO, values[1]});
        assertThrows(IllegalArgumentException.class, () -> parseIntegers(versioned, 0, null));

        // readNumber reads 3 bytes big-endian, so the fourth byte, 0d, is left out; decodeHex
        // accepts the upper-case B.
        assertEquals(0x0a0b0c, readNumber(decodeHex("0a0B0c0d"), 0, 3));
    }
}
