package com.ibm.sslite;

import java.security.PrivateKey;
import java.security.Provider;

/**
 * A key source that hands out private keys through a JCA provider.
 */
public abstract class KeyProvider extends PublicKeyInfo {

    /**
     * The provider that works with the keys of this source.
     */
    public Provider provider;

    /**
     * Loads the private key kept under a name.
     */
    public abstract PrivateKey loadPrivateKey(String host, String name);

    /**
     * Returns the encoded certificate kept under a name.
     */
    public abstract byte[] loadCertificate(String name);
}
