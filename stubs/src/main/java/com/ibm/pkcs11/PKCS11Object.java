package com.ibm.pkcs11;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateCrtKey;

/**
 * Stand-in for a PKCS#11 token object, for machines with no token library:
 * a software token key that holds an RSA private key and answers the attribute
 * reads that the engine makes. Its session does the RSA work.
 */
public class PKCS11Object {

    /** CKA_DECRYPT, CKA_MODULUS, CKA_PUBLIC_EXPONENT */
    static final int DECRYPT = 261;
    static final int MODULUS = 288;
    static final int PUBLIC_EXPONENT = 290;

    final RSAPrivateCrtKey key;
    private final PKCS11Session session;
    private final boolean decrypt;

    public PKCS11Object(RSAPrivateCrtKey key, boolean decrypt) {
        this.key = key;
        this.decrypt = decrypt;
        this.session = new PKCS11Session();
    }

    public PKCS11Session getSession() {
        return session;
    }

    public boolean getBoolAttributeValue(int type) {
        if (type != DECRYPT) {
            throw new IllegalArgumentException("attribute " + type);
        }
        return decrypt;
    }

    public BigInteger getBigIntegerAttributeValue(int type) {
        if (type == MODULUS) {
            return key.getModulus();
        }
        if (type == PUBLIC_EXPONENT) {
            return key.getPublicExponent();
        }
        throw new IllegalArgumentException("attribute " + type);
    }
}
