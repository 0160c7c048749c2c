/*
 * signInit and decryptInit store a mechanism and a PKCS11Object, and the next sign or decrypt uses
 * the JDK's RSA with that object's private key; the parameter argument of both init calls is
 * ignored.
 */
package com.ibm.pkcs11;

import java.math.BigInteger;
import javax.crypto.Cipher;

/**
 * Stand-in for a PKCS#11 session on a software token: signs with mechanisms
 * CKM_RSA_PKCS (1) and CKM_RSA_X_509 (3) and decrypts with CKM_RSA_PKCS,
 * through the JDK's RSA.
 */
public class PKCS11Session {

    private int mechanism;
    private PKCS11Object key;

    public void signInit(int mechanism, Object parameter, PKCS11Object key) {
        this.mechanism = mechanism;
        this.key = key;
    }

    public int sign(byte[] data, int offset, int length, byte[] out, int outOffset) {
        byte[] result;
        try {
            if (mechanism == 3) {
                result = new BigInteger(1, java.util.Arrays.copyOfRange(data, offset, offset + length))
                        .modPow(key.key.getPrivateExponent(), key.key.getModulus()).toByteArray();
                if (result[0] == 0) {
                    result = java.util.Arrays.copyOfRange(result, 1, result.length);
                }
            } else if (mechanism == 1) {
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.ENCRYPT_MODE, key.key);
                result = cipher.doFinal(data, offset, length);
            } else {
                throw new IllegalStateException("mechanism " + mechanism);
            }
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        System.arraycopy(result, 0, out, outOffset, result.length);
        return result.length;
    }

    public void decryptInit(int mechanism, Object parameter, PKCS11Object key) {
        if (mechanism != 1) {
            throw new IllegalStateException("mechanism " + mechanism);
        }
        this.mechanism = mechanism;
        this.key = key;
    }

    public int decrypt(byte[] data, int offset, int length, byte[] out, int outOffset) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key.key);
            return cipher.doFinal(data, offset, length, out, outOffset);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
