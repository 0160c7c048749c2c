/*
 * Signs data through NativeSigner.sign for a certificate whose key is used by native code, passing
 * this object and an algorithm id. One constructor keeps a DER certificate and its chain; the
 * other keeps public key values plus a provider name, key name and mode. generateSignature encodes
 * the data when a hash is named, picks the id, and on one specific failure type runs a loader
 * through reflection and tries once more. isSupported always reports false.
 */
package com.ibm.sslite;

import java.math.BigInteger;

class NativeSignEngine extends Certificate2 {
    byte[][] chain;
    String providerName;
    String keyName;
    int mode;
    static Class cachedClass;

    NativeSignEngine(PublicKeyInfo pki, byte[] certDer, String subjectName, byte[][] chain) {
        super(certDer, subjectName);
        publicKey = pki;
        this.chain = chain;
    }

    NativeSignEngine(PublicKeyInfo pki, BigInteger pubExp[], String subjectName, String providerName, String keyName, int mode) {
        super(pubExp, null, subjectName);
        publicKey = pki;
        this.providerName = providerName;
        this.keyName = keyName;
        this.mode = mode;
    }

    boolean isSupported() {
        return false;
    }

    public byte[] generateSignature(byte[] data, int off, int len, int hash_algorithm) {
        // Only pair or full certificates carry a usable key, so anything else fails with code 1
        // before any work is done.
        if (status != TYPE_PAIR &&
                status != TYPE_FULL)
            throw new CertificateException2(1);

        // The low 16 bits name the hash and the upper bits carry flags, so only the hash part
        // decides the encoding and the id below.
        int ha = hash_algorithm & 0xffff;

        if (ha != 0) {
            // encode the data for the given hash algorithm before signing
            data = encode(data, off, len, ha, 0);
            off = 0;
            len = data.length;
        }

        // The FLAG_HASH_SHA mode has no native path, so it fails with code 1 even after the data
        // has been encoded.
        if ((hash_algorithm & FLAG_HASH_SHA) != 0)
            throw new CertificateException2(1);

        int availAlgos = 0;

        // CryptoAPI algorithm ids: CALG_MD5, CALG_SHA1, CALG_SSL3_SHAMD5
        if (ha == 4)
            availAlgos = 32771;
        else if (ha == 5)
            availAlgos = 32772;
        else
            availAlgos = 32776;

        // Allows exactly one retry after the loader step, whether or not that step itself
        // succeeds.
        boolean retried = false;

        while (true) {
            try {
                return(NativeSigner.sign(data, off, len, this, availAlgos));
            } catch (Throwable t) {
                // A throwable of any other class, or any second failure, ends the loop and becomes
                // code 15.
                if (retried || !t.getClass().getName().equals(xorString(""))) {
                    break;
                } else { // retry once after invoking a loader through reflection
                    try {
                        Class cls = Class.forName(xorString(""));

                        // Kept in a static field so later retries on any instance skip the lookup.
                        if (cachedClass == null)
                            cachedClass = loadClass(xorString(""));
                        Class argc[] = {cachedClass};
                        Object argv[] = {xorString("")};
                        cls.getMethod(xorString(""), argc).invoke(cls, argv);
                        retried = true;
                    } catch (Exception e) {
                        // A failed loader attempt still counts as the retry, so sign is called
                        // once more and the loop cannot spin.
                        retried = true;
                    }
                }
            }
        }
        throw new CertificateException2(15);
    }

    public synchronized int addEntry(RevocationEntry entry, boolean tbsOnly, boolean shared) {
        if (tbsOnly) // tbs-only entries are not supported here
            throw new CertificateException2(1);
        return(super.addEntry(entry, tbsOnly, shared));
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so callers
     * need no throws clause.
     */
    static Class loadClass(String which) {
        try {
            return(Class.forName(which));
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * XORs each character with a key that cycles through five values by position, so the same
     * input always yields the same text.
     */
    private static String xorString(String str) {
        char ch[] = str.toCharArray();
        int i = 0;

        while (i < ch.length) {
            switch (i % 5) {
                case 0: ch[i] ^= 24; break;
                case 1: ch[i] ^= 11; break;
                case 2: ch[i] ^= 5; break;
                case 3: ch[i] ^= 89; break;
                default: ch[i] ^= 44;
            }
            i++;
        }
        return(new String(ch));
    }
}
