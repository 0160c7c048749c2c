/*
 * Signs and decrypts with an RSA key held as a PKCS#11 object, driving the object's session with
 * an init call followed by sign or decrypt. Three constructors cover a certificate with its key
 * pair, a certificate alone, and a bare key whose modulus and exponent are read from the token.
 * Results are written into a keyLength buffer and right-aligned with padLeft when the token
 * returns fewer bytes.
 */
package com.ibm.sslite;

import com.ibm.pkcs11.PKCS11Object;

import java.math.BigInteger;

class Pkcs11Engine extends Certificate2 {
    PKCS11Object privateObject;
    PKCS11Object keyObject;
    boolean decryptEnabled;

    Pkcs11Engine(PublicKeyInfo pki, PKCS11Object keystore, String subjectName, byte[] certDer, PKCS11Object keypair) {
        super(certDer, null, subjectName);
        status = TYPE_PAIR;
        publicKey = pki;
        privateObject = keystore;
        keyObject = keypair;
        decryptEnabled = keypair.getBoolAttributeValue(261); // CKA_DECRYPT
    }

    Pkcs11Engine(PublicKeyInfo pki, PKCS11Object keystore, String subjectName, byte[] certDer) {
        super(certDer, subjectName);
        publicKey = pki;
        privateObject = keystore;
    }

    Pkcs11Engine(PublicKeyInfo pki, String subjectName, PKCS11Object keys) {
        super(Pkcs11Engine.readPublicKeyParts(keys), null, subjectName);
        status = TYPE_FULL;
        publicKey = pki;
        keyObject = keys;
        decryptEnabled = keys.getBoolAttributeValue(261); // CKA_DECRYPT
    }

    /**
     * Index 0 holds the modulus and index 1 the exponent; if the exponent attribute cannot be
     * read, Connection.ZERO is used instead so the key can still be built from the modulus.
     */
    static BigInteger [] readPublicKeyParts(PKCS11Object keys) {
        BigInteger bi[] = new BigInteger[2];
        bi[0] = keys.getBigIntegerAttributeValue(288); // CKA_MODULUS

        try {
            bi[1] = keys.getBigIntegerAttributeValue(290); // CKA_PUBLIC_EXPONENT
        } catch (Throwable t) {
            bi[1] = Connection.ZERO;
        }
        return(bi);
    }
    
    /**
     * Decryption needs a non-zero key type, a key object and the decrypt permission read from the
     * token at construction.
     */
    boolean isSupported() {
        if (keyType != 0 && keyObject != null && decryptEnabled == true) {
            return(true);
        }
        return(false);
    }

    public byte[] generateSignature(byte [] data, int off, int len, int hash_algorithm) {
        byte [] signature;
        int ha;
        
        if (keyObject == null)
            throw new CertificateException2(1);

        // Only key type 1 can sign here; any other type fails with code 11.
        if (keyType == 1) {
            signature = new byte[keyLength];
        } else
            throw new CertificateException2(11);

        if ((ha = hash_algorithm & 0xffff) != 0) {
            // The last argument to encode is 1 only when no flags are set in the upper 16 bits.
            data = encode(data, off, len, ha, (hash_algorithm >>> 16 == 0) ? 1 : 0);
            off = 0;
            len = data.length;
        }

        if ((hash_algorithm & FLAG_HASH_SHA) != 0) {
            int l;

            // Pads the data to the key's bit length for raw RSA; a null result is passed back as a
            // null signature.
            if ((data = ByteUtil.padToBlock(data, off, len, keyLength * 8)) == null)
                return (null);
            off = 0;
            len = data.length;

            // raw RSA (CKM_RSA_X_509)
            keyObject.getSession().signInit(3, null, keyObject);

            l = keyObject.getSession().sign(data, off, len, signature, 0);

            // A short token result is shifted right in place, which works because padLeft copies
            // from the end and never overwrites a source byte it still has to read.
            if (l < signature.length)
                padLeft(signature, 0, l, signature);

            // Read as unsigned so a leading high bit does not make the value negative.
            BigInteger bi = new BigInteger(1, signature);

            // keep the smaller of the signature and its complement modulo n
            if (bi.multiply(BigInteger.valueOf(2)).compareTo(publicKeyValues[0]) == 1)
                bi = publicKeyValues[0].subtract(bi);

            // Example with modulus 33: a raw result of 20 doubles to 40, which is above 33, so 13
            // is kept. toByteArray may add a leading zero byte, which padLeft drops by keeping
            // only the last keyLength bytes.
            byte [] ab = bi.toByteArray();

            padLeft(ab, 0, ab.length, signature);
            return(signature);
        } else { // PKCS#1 signature (CKM_RSA_PKCS)
            keyObject.getSession().signInit(1, null, keyObject);
            int l = keyObject.getSession().sign(data, off, len, signature, 0);

            if (l < signature.length)
                padLeft(signature, 0, l, signature);
            return(signature);
        }
    }

    byte [] decryptBlock(byte [] data, int off, int len) {
        keyObject.getSession().decryptInit(1, null, keyObject); // CKM_RSA_PKCS

        // The buffer holds a full block; decrypt returns the unpadded length, and only that many
        // bytes are copied out.
        byte [] out = new byte[keyLength];
        len = keyObject.getSession().decrypt(data, off, len, out, 0);

        byte [] ret = new byte[len];
        System.arraycopy(out, 0, ret, 0, len);
        return(ret);
    }

    // right-aligns src into dst, filling the leading bytes with zeros
    static void padLeft(byte [] src, int off, int len, byte [] dst) {
        // Example: a two-byte source into a four-byte target gives 0, 0, then the two bytes, while
        // a source longer than the target loses its leading bytes.
        for (int i = dst.length - 1, j = len - 1; i >= 0; j--, i--)
            dst[i] = (j < 0) ? (byte)0 : src[off + j];
    }

    public synchronized int addEntry(RevocationEntry entry, boolean tbsOnly, boolean shared) {
        if (tbsOnly) // tbs-only entries are not supported here
            throw new CertificateException2(1);
        return(super.addEntry(entry, tbsOnly, shared));
    }
}
