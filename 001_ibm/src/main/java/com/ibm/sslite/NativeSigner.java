package com.ibm.sslite;

/**
 * Signs with a key held by the platform's native key store.
 */
final class NativeSigner {

    static byte[] sign(byte[] data, int offset, int length, NativeSignEngine key, int algorithm) throws Exception {
        byte[] block = new byte[length];
        System.arraycopy(data, offset, block, 0, length);
        return NativeCertStore.sign(key.keyName, key.providerName, key.mode, block, algorithm, 0);
    }
}
