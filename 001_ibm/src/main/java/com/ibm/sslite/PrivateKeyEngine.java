/*
 * Signs and decrypts through the standard Signature and Cipher classes with a PrivateKey, using
 * the provider of the KeyProvider that also serves as this certificate's public key. When no key
 * was passed in, the first sign or decrypt asks that provider for it by host and resolved subject
 * and keeps it for later calls. Failures inside either method, including a missing algorithm or
 * key, surface as CertificateException2 code 1.
 */
package com.ibm.sslite;

import java.security.PrivateKey;
import java.security.Signature;

import javax.crypto.Cipher;

class PrivateKeyEngine extends Certificate2 {
    PrivateKey privateKey;

    PrivateKeyEngine(byte[] certDer, String subjectName, PrivateKey pk) {
        super(certDer, null, subjectName);
        // A certificate makes this a pair; without one it is a key-only entry.
        status = (certDer != null) ? TYPE_PAIR : TYPE_FULL;
        privateKey = pk;
    }

    public byte[] generateSignature(byte[] data, int off, int len, int hash_algorithm) {
        Signature sig;

        try {
            if ((hash_algorithm & FLAG_HASH_SHA) != 0)
                throw new CertificateException2(1);

            KeyProvider p = (KeyProvider)publicKey;

            // Loading also overwrites subjectName with the resolved subject, and a null key from
            // the provider still fails.
            if (privateKey == null &&
                    (privateKey = p.loadPrivateKey(host, subjectName = publicKey.resolveSubject(host, true))) == null)
                throw new CertificateException2(1);

            int ha = hash_algorithm & 0xffff;
            // With no hash named the data is signed as given, the algorithm chosen by whether
            // keyType is 0.
            if (ha == 0) {
                sig = Signature.getInstance(keyType == 0 ? xorString("") : xorString(""), p.provider);
                sig.initSign(privateKey);
                sig.update(data, off, len);
                return sig.sign();
            }

            // Any flag set in the upper 16 bits leaves no branch that signs, so the call falls
            // through to the failure below.
            if ((hash_algorithm >>> 16) == 0) {
                if (keyType == 0) {
                    sig = Signature.getInstance(xorString(""), p.provider);
                    sig.initSign(privateKey);
                    sig.update(data, off, len);
                    return sig.sign();
                }
                // For non-zero key types only hash ids 5, 4 and 2 sign; other ids reach the
                // failure below.
                switch(ha) {
                    case 5:
                        sig = Signature.getInstance(xorString(""), p.provider);
                        sig.initSign(privateKey);
                        sig.update(data, off, len);
                        return sig.sign();
                    case 4:
                        sig = Signature.getInstance(xorString(""), p.provider);
                        sig.initSign(privateKey);
                        sig.update(data, off, len);
                        return sig.sign();
                    case 2:
                        sig = Signature.getInstance(xorString(""), p.provider);
                        sig.initSign(privateKey);
                        sig.update(data, off, len);
                        return sig.sign();
                }
            }
        } catch (Throwable t) {}

        // Reached both by hash ids that match no branch and by any Throwable swallowed above.
        throw new CertificateException2(1);
    }

    byte[] decryptBlock(byte[] data, int off, int len) {
        try {
            KeyProvider p = (KeyProvider)publicKey;

            // Key type 0 cannot decrypt, and the key is loaded on first use as in
            // generateSignature.
            if (keyType == 0 ||
                    (privateKey == null &&
                    (privateKey = p.loadPrivateKey(host, subjectName = publicKey.resolveSubject(host, true))) == null))
                throw new CertificateException2(1);

            Cipher cipher = Cipher.getInstance(xorString(""), p.provider);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            return cipher.doFinal(data, off, len);
        } catch (Throwable t) {}

        throw new CertificateException2(1);
    }

    /**
     * Same positional XOR as the native engine, but with its own five-value key.
     */
    private static String xorString(String str) {
        char ch[] = str.toCharArray();
        int i = 0;

        while (i < ch.length) {
            switch (i % 5) {
                case 0: ch[i] ^= 61; break;
                case 1: ch[i] ^= 52; break;
                case 2: ch[i] ^= 53; break;
                case 3: ch[i] ^= 87; break;
                default: ch[i] ^= 105;
            }
            i++;
        }
        return(new String(ch));
    }
}
