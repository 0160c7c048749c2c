package com.ibm.sslite;

/**
 * A source of keys and certificates that a key entry draws on.
 */
public abstract class PublicKeyInfo {

    /**
     * Returns the name under which the source keeps the key for a host.
     */
    public abstract String resolveSubject(String host, boolean privateKey);
}
